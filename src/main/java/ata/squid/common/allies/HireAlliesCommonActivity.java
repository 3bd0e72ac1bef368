package ata.squid.common.allies;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.user.Ally;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Players the player may hire as allies, loaded page by page; each row's button hires that
 * player. The subclass sets the layout and may add a list header before calling onLogin.
 */
public abstract class HireAlliesCommonActivity extends BaseActivity {
    private static final int PAGE_SIZE = 20;

    @Injector.InjectView(R.id.hire_allies_list)
    protected ListView listView;

    protected abstract void setHireAlliesContent();

    protected abstract HireAlliesAdapter createNewAdapter();

    @Override
    public void onLogin() {
        HireAlliesAdapter adapter = createNewAdapter();
        listView.setAdapter(adapter);
        adapter.notifyMayHaveMorePages();
    }

    /** The row of my_allies_item, whose drop button hires here. */
    public static class ViewHolder extends MyAlliesCommonActivity.ViewHolder {
    }

    public class HireAlliesAdapter extends AmazingAdapter<ViewHolder, Ally> {
        public HireAlliesAdapter(List<Ally> allies) {
            super(HireAlliesCommonActivity.this, R.layout.my_allies_item, ViewHolder.class, allies);
        }

        @Override
        protected void onNextPageRequested(int page) {
            core.userManager.searchClanMembersByCost(0, Long.MAX_VALUE, PAGE_SIZE, page * PAGE_SIZE, new UICallback<ImmutableList<Ally>>() {
                @Override
                protected void onResult(ImmutableList<Ally> result) {
                    contentList.addAll(result);
                    nextPage();
                    notifyDataSetChanged();
                    if (result.size() < PAGE_SIZE) {
                        notifyNoMorePages();
                    } else {
                        notifyMayHaveMorePages();
                    }
                }
            });
        }

        @Override
        protected void bindView(int index, final Ally item, View view, ViewGroup parent, ViewHolder holder) {
            core.mediaStore.fetchAvatarImage(item.avatarType, item.avatarId, item.superpowerExpireDate, true, holder.avatar);
            holder.name.setText(item.username);
            holder.name.setUserId(item.userId);
            holder.drop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    core.purchaseManager.buyClanMember(item.userId, new ProgressCallbackPointsStoreFailure<Void>(tr(R.string.allies_hiring)) {
                        @Override
                        protected void onResult(Void result) {
                            contentList.remove(item);
                            notifyDataSetChanged();
                            ActivityUtils.makePrettyToast(HireAlliesCommonActivity.this, tr(R.string.allies_hired_success), android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }
}
