/*
 * Plays a scripted dialogue one line per tap, then opens a quest screen and removes itself. The
 * arguments carry a questline id or a hunt event id. A questline's dialogues and details are
 * fetched asynchronously from the quest manager, while a hunt event's are read directly from the
 * account store. Each next() call appends the following line through DialogAdapter, clearing the
 * list at a new section and updating the avatar and name when the speaker changes. After the last
 * line it starts QuestActivity, either for the earliest loadable quest or for the hunt event.
 */
package ata.squid.kaw.legends;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.quest.QuestlineDetails;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LegendInitiateFragment#questlineStartInstance} factory method to
 * create an instance of this fragment.
 */
public class LegendInitiateFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = LegendInitiateFragment.class.getSimpleName() + ":SNAYDE";

    /**
     * instance() puts exactly one of these keys into the arguments. onCreate checks for the
     * questline key and otherwise reads the hunt event id, which a Bundle returns as 0 if absent.
     */
    private static final String ARG_QUESTLINE_ID = "questline_id";
    private static final String ARG_HUNT_EVENT_ID = "hunt_event_id";

    private SquidApplication core;
    /**
     * Null until dialogues are available; onClick ignores taps while it is null.
     */
    private List<QuestlineDialogue> dialogues;

    private View foreground;

    private RecyclerView recyclerView;
    private DialogAdapter adapter;

    private ImageView npcAvatar;
    private TextView npcName;
    /**
     * References last shown dialogue
     * -1 if nothing shown yet
     * else refers to the index of the current dialogue
     */
    private int lastShownLineIndex = -1;
    /**
     * References the current dialogue line section
     */
    private int currentSection = -1;
    /**
     * References the current npc
     */
    private int currentNpc = -1;

    public LegendInitiateFragment() {
        // Required empty public constructor
    }

    private void closeSelf() {
        // Needs the fragment attached, since getActivity() is used directly.
        // commitAllowingStateLoss lets the removal run from an async callback even after the
        // activity has saved its state.
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }

    public static LegendInitiateFragment huntEventStartInstance(int huntEventId) {
        return instance(ARG_HUNT_EVENT_ID, huntEventId);
    }

    private static LegendInitiateFragment instance(String argString, int argInt) {
        LegendInitiateFragment fragment = new LegendInitiateFragment();
        Bundle args = new Bundle();
        args.putInt(argString, argInt);
        fragment.setArguments(args);
        return fragment;
    }

    private void next() {
        // The adapter exists only after onViewCreated, so calls from onCreate or an early network
        // result return here, and onViewCreated shows the first line.
        if (adapter == null) {
            return;
        }
        // Example: with 3 dialogues, successive calls show indices 0 to 2; the fourth call finds
        // lastShownLineIndex at 2, which is not below 2, and goes to the hand-off branch.
        if (lastShownLineIndex < dialogues.size() - 1) {
            QuestlineDialogue currentDialogue = dialogues.get(lastShownLineIndex + 1);
            // A section that differs from the previous one clears the list; since currentSection
            // starts at -1, the first line normally takes the clearing path.
            adapter.addLine(currentDialogue.content, currentDialogue.isNpcTalking(),
                    currentDialogue.section != currentSection);

            lastShownLineIndex++;
            currentSection = currentDialogue.section;
            // Avatar and name are fetched again only when the speaker changes, so consecutive
            // lines by the same npc keep the current image.
            if (currentNpc != currentDialogue.npcId) {
                npcAvatar.setVisibility(View.VISIBLE);
                LegendsUtils.fetchAvatarImage(
                        currentDialogue.npcId,
                        android.R.color.transparent,
                        npcAvatar,
                        true
                );
                npcName.setText(core.techTree.getNpcName(currentDialogue.npcId));
                npcName.setVisibility(View.VISIBLE);

                currentNpc = currentDialogue.npcId;
            }

            // The foreground takes taps only while an npc speaks. On a player line it is hidden,
            // and the tap that advances is on the player-line text, whose listener
            // onCreateViewHolder sets.
            foreground.setVisibility(currentDialogue.isNpcTalking() ? View.VISIBLE : View.GONE);
        } else {
            /**
             * If questline details were fetched ..
             */
            if (questlineDetails != null) {
                UserQuest earliest = null;

                // Picks the loadable quest with the lowest sort_rank; on a tie it keeps the one
                // found first. Example: ranks 5 and 3 loadable and 2 not loadable gives the quest
                // ranked 3.
                for (UserQuest q : questlineDetails.idToQuestMap.values()) {
                    if (!q.loadable()) {
                        continue;
                    }

                    if (earliest == null) {
                        earliest = q;
                    } else {
                        if (earliest.getQuest().sort_rank > q.getQuest().sort_rank) {
                            earliest = q;
                        }
                    }
                }

                // If no quest is loadable, no activity starts, but the fragment still closes.
                if (earliest != null) {
                    startActivity(QuestActivity.createIntent(getContext(), earliest.id));
                }

                closeSelf();
                return;
            } else {
                /**
                 * Otherwise, mark dialogue as shown.
                 */
                core.accountStore.getEvents().markDialogueAsShown(huntEventInfo.id);

                /**
                 * If it is a hunt event type start intent ..
                 */
                startActivity(QuestActivity.huntEventIntent(getContext(), huntEventInfo.id));

            }
            closeSelf();
        }
    }

    private HuntEventInfo huntEventInfo;
    private QuestlineDetails questlineDetails;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LegendInitiateFragment.
     */
    public static LegendInitiateFragment questlineStartInstance(int questlineId) {
        return instance(ARG_QUESTLINE_ID, questlineId);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");

        // Background taps are ignored, so only the foreground and player lines move the dialogue
        // on.
        if (v.getId() == R.id.background) {
            return;
        }

        if (dialogues == null) {
            return;
        }

        next();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        core = SquidApplication.sharedApplication;
        Bundle args = getArguments();

        if (args.containsKey(ARG_QUESTLINE_ID)) {
            // Without a quest manager nothing can be loaded, so the overlay removes itself at
            // once.
            if (core.questManager == null) {
                closeSelf();
                return;
            }

            // Result arrives asynchronously. If the view already exists, next() shows the first
            // line. Otherwise onViewCreated does. On failure the fragment closes itself.
            core.questManager.startQuestline(args.getInt(ARG_QUESTLINE_ID), new RemoteClient.Callback<QuestlineDetails>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    Log.d(TAG, "onFailure, failure=" + failure );
                    // The activity may be gone by the time the result arrives, and closeSelf needs
                    // it.
                    if (getActivity() != null) closeSelf();
                }

                @Override
                public void onSuccess(QuestlineDetails result) throws RemoteClient.FriendlyException {
                    Log.d(TAG, "onSuccess, result=" + result);

                    // A non-null questlineDetails also picks the questline hand-off in next() once
                    // the lines run out.
                    questlineDetails = result;

                    dialogues = questlineDetails.dialogues;

                    next();
                }
            });
        } else {
            int huntEventId = args.getInt(ARG_HUNT_EVENT_ID);

            if (core.accountStore == null) {
                closeSelf();
                return;
            }

            // The event is looked up by id; huntEventInfo is kept to mark the dialogue as shown
            // and to build the hunt event intent at the end.
            huntEventInfo = core.accountStore.getEvents().events.get(huntEventId);
            dialogues = huntEventInfo.event_dialogues;

            // This usually returns at once, because the adapter does not exist yet in onCreate;
            // onViewCreated then shows the first line.
            next();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_legend_initiate, container, false);

        foreground = root.findViewById(R.id.foreground);
        // The foreground and the background both route to onClick, which tells them apart by view
        // id.
        foreground.setOnClickListener(this);

        root.findViewById(R.id.background).setOnClickListener(this);

        npcAvatar = root.findViewById(R.id.image_view);
        // Avatar and name stay hidden until next() shows the first speaker.
        npcAvatar.setVisibility(View.GONE);

        npcName = root.findViewById(R.id.text_view);
        npcName.setVisibility(View.GONE);

        recyclerView = root.findViewById(R.id.dialog_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Building the adapter here is what lets next() run; if dialogues are already present, the
        // first line is shown right away.
        adapter = new DialogAdapter();
        recyclerView.setAdapter(adapter);


        if (dialogues != null) {
            next();
        }
    }

    private class DialogAdapter extends RecyclerView.Adapter<DialogAdapter.ViewHolder> {
        final int TYPE_NPC_TALKING = 0;
        final int TYPE_USER_TALKING = 1;

        /**
         * Each entry holds a line's text and whether an npc says it; the Boolean picks the view
         * type.
         */
        List<Pair<String,Boolean>> lines;

        private DialogAdapter() {
            this.lines = new ArrayList<>();
        }

        /**
         * With clear set, the list is replaced by the new line. Example: with three lines shown, a
         * new section leaves one entry, reports positions 1 and 2 as removed and position 0 as
         * changed.
         */
        void addLine(String content, boolean isNpcTalking, boolean clear) {
            int previousSize = lines.size();
            if (clear) {
                lines.clear();
                lines.add(new Pair<>(content, isNpcTalking));
                // On the very first line previousSize is 0, so the line is reported as inserted.
                if (previousSize == 0) {
                    notifyItemInserted(0);
                } else {
                    notifyItemRangeRemoved(1, previousSize - 1); // Clear out old
                    notifyItemChanged(0); // Show new
                }
            } else {
                lines.add(new Pair<>(content, isNpcTalking));
                notifyItemInserted(previousSize);
            }
        }

        @Override
        public int getItemCount() {
            return lines != null ? lines.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            Pair<String,Boolean> line = lines.get(position);
            return line.second ? TYPE_NPC_TALKING : TYPE_USER_TALKING;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Pair<String,Boolean> line = lines.get(position);

            holder.textView.setText(line.first);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            view = LayoutInflater.from(viewGroup.getContext()).inflate(
                    viewType == TYPE_NPC_TALKING ? R.layout.list_item_legend_init_line : R.layout.list_item_legend_init_line_user,
                    viewGroup,
                    false
            );

            ViewHolder viewHolder = new ViewHolder(view);

            if (viewType == TYPE_USER_TALKING) {
                // Only player lines are tappable; they forward to the fragment's onClick to
                // advance.
                viewHolder.textView.setOnClickListener(LegendInitiateFragment.this);
            }

            return viewHolder;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            ViewHolder(View view) {
                super(view);

                textView = view.findViewById(R.id.textView);
            }
        }
    }
}
