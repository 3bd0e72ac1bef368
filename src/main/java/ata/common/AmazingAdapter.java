/*
 * Extends the injecting adapter with page tracking and section headers for AmazingListView. Paging
 * state lives in page and automaticNextPageLoading. getView and notifyMayHaveMorePages trigger
 * requests, and each change of the flag reaches the list through listView, which
 * AmazingListView.setAdapter sets.
 */
package ata.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import ata.core.activity.Injector;

import java.util.List;

/**
 * A list adapter for {@link AmazingListView} that loads its content page by page and can show a
 * header at the first row of each section.
 * <p/>
 * Paging: while more pages may come ({@link #notifyMayHaveMorePages}), showing the last row, or an
 * empty list, asks {@link #onNextPageRequested} for page + 1; the answer's handler adds the rows,
 * calls {@link #nextPage} and tells whether more pages may come.
 */
public abstract class AmazingAdapter<ViewHolder, ContentModel> extends Injector.InjectorAdapter<ViewHolder, ContentModel>
        implements SectionIndexer {
    /**
     * The last page loaded; -1 before the first, so the first request asks for page 0.
     */
    protected int page = -1;
    /**
     * True only between notifyMayHaveMorePages and the next request or notifyNoMorePages;
     * AmazingListView reads it to show its loading footer.
     */
    protected boolean automaticNextPageLoading = false;
    /**
     * Set and cleared by AmazingListView.setAdapter; null while the adapter is not attached to
     * one.
     */
    AmazingListView listView;

    public AmazingAdapter(Context context, int layoutId, Class<ViewHolder> viewType, List<ContentModel> contents) {
        super(context, layoutId, viewType, contents);
    }

    /**
     * Loads the given page.
     */
    protected void onNextPageRequested(int page) {
    }

    public void nextPage() {
        // The page handler must call this once per loaded page, or the next request asks for the
        // same page again.
        page++;
    }

    public void notifyMayHaveMorePages() {
        automaticNextPageLoading = true;
        if (listView != null) {
            listView.updateFooters();
        }
        if (getCount() == 0) {
            // With no rows, getView is never called for a last row, so the first page has to be
            // requested here.
            requestNextPage();
        }
    }

    public void notifyNoMorePages() {
        automaticNextPageLoading = false;
        if (listView != null) {
            listView.updateFooters();
        }
    }

    /**
     * Asks for the next page once; the answer tells again whether more pages may come.
     */
    private void requestNextPage() {
        // Clearing the flag first keeps repeated getView calls for the same last row from asking
        // again before the answer arrives.
        automaticNextPageLoading = false;
        onNextPageRequested(page + 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (position == getCount() - 1 && automaticNextPageLoading) {
            requestNextPage();
        }
        if (view != null) {
            // True marks the first row of its section; with the default single section, only
            // position 0 gets true.
            bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
        }
        return view;
    }

    /**
     * Shows or hides the section header inside a row.
     */
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
    }

    /**
     * Sets up the header pinned on top of the list for the first visible row.
     */
    public void configurePinnedHeader(View header, int position, int alpha) {
    }

    /**
     * By default the whole list is one section.
     */
    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
