package ata.squid.common.allies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.user.Ally;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The player's allies: each row shows the ally and drops it for a refund; the hire button opens
 * the hiring screen. The subclass sets the layout and fetches the list in refresh().
 */
public abstract class MyAlliesCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.my_allies_list)
    protected ListView allyList;
    @Injector.InjectView(R.id.my_allies_count)
    protected TextView allyCount;

    protected abstract void setMyAlliesContent();

    protected abstract AlliesAdapter createNewAdapter(ImmutableList<Ally> allies);

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setMyAlliesContent();
        refresh();
    }

    /**
     * Reloads the allies; called on every login and after an ally is dropped. The list shows
     * "No allies" while it holds none.
     */
    protected void refresh() {
        ((AmazingListView) allyList).setEmptyView(new TextView(this), tr(R.string.allies_none).toString());
    }

    public void showHireAllies(View view) {
        startActivity(ActivityUtils.appIntent(HireAlliesCommonActivity.class));
    }

    /**
     * Asks the server what dropping the ally gives back, then drops it once the player agrees.
     */
    protected void dropAlly(final Ally ally) {
        core.purchaseManager.refundForDropClanMember(ally.userId, new UICallback<Long>() {
            @Override
            protected void onResult(Long refund) {
                ActivityUtils.showConfirmationDialog(MyAlliesCommonActivity.this,
                        ActivityUtils.tr(R.string.allies_drop_prompt, ally.username, TunaUtility.formatDecimal(refund)),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                core.purchaseManager.dropClanMember(ally.userId, new UICallback<Long>() {
                                    @Override
                                    protected void onResult(Long result) {
                                        refresh();
                                    }
                                });
                            }
                        });
            }
        });
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.my_allies_item_avatar)
        public ImageView avatar;
        @Injector.InjectView(R.id.my_allies_item_name)
        public UserNameTextView name;
        @Injector.InjectView(R.id.my_allies_item_drop)
        public ImageButton drop;
    }

    public class AlliesAdapter extends AmazingAdapter<ViewHolder, Ally> {
        public AlliesAdapter(List<Ally> allies) {
            super(MyAlliesCommonActivity.this, R.layout.my_allies_item, ViewHolder.class, allies);
        }

        @Override
        protected void bindView(int index, final Ally item, View view, ViewGroup parent, ViewHolder holder) {
            core.mediaStore.fetchAvatarImage(item.avatarType, item.avatarId, item.superpowerExpireDate, true, holder.avatar);
            holder.name.setText(item.username);
            holder.name.setUserId(item.userId);
            holder.drop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dropAlly(item);
                }
            });
        }
    }

    public abstract class ClanUICallback extends UICallback<ImmutableList<Ally>> {
    }
}
