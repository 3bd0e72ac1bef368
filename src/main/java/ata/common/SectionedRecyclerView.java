/*
 * A RecyclerView that only accepts adapters that flatten sections into one list of positions. Each
 * section is laid out, in order, as an optional header, then its rows, then an optional footer.
 * The adapter's final methods turn a flat position into a section and a row by walking the
 * sections from the start. The grid layout uses the same walk to give headers and footers the full
 * row width.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.util.NotImplementedException;

public class SectionedRecyclerView extends RecyclerView {

	public SectionedRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SectionedRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionedRecyclerView(Context context) {
		super(context);
	}
	
	public GridLayoutManager setLayoutGrid(final int columnCount) {
		GridLayoutManager glm = new GridLayoutManager(getContext(), columnCount);
		// With 3 columns, a header or footer takes all 3 spans and fills its own row, while each
		// ordinary row takes one cell. With no adapter, every position gets span 1.
		glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (getAdapter() == null)
					return 1;
				
				if (getAdapter().isHeaderViewAtPosition(position))
					return columnCount;
				else if (getAdapter().isFooterViewAtPosition(position))
					return columnCount;
				else
					return 1;
			}
		});
		setLayoutManager(glm);
		return glm;
	}

	public LinearLayoutManager setLayoutLinear() {
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		setLayoutManager(llm);
		return llm;
	}
	
	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		// A null adapter is passed through to clear the list. Any other adapter has to be a
		// sectioned one.
		if (adapter != null && !(adapter instanceof SectionedRecyclerView.Adapter))
			throw new IllegalArgumentException("Adapter must implement SectionedRecyclerView.Adapter.");
		super.setAdapter(adapter);
	}
	
	@Override
	public Adapter getAdapter() {
		RecyclerView.Adapter adapter = super.getAdapter();
		if (adapter == null)
			return null;
		
		// The type is checked again because every section lookup here casts whatever adapter super
		// is holding.
		if (!(adapter instanceof SectionedRecyclerView.Adapter))
			throw new IllegalArgumentException("Adapter must implement SectionedRecyclerView.Adapter.");

		return (Adapter) adapter;
	}

	public abstract static class Adapter<VH extends ViewHolder> extends RecyclerView.Adapter<VH> {

		public abstract int getNumberOfSections();
		public abstract int getNumberOfRowsInSection(int section);
		public abstract void onBindViewHolderForSectionAndRow(VH vh, int section, int row);

		public abstract int getViewTypeForSectionAndRow(int section, int row);
		/**
		 * By default there are no headers or footers. The throwing hooks below are called only for
		 * sections where a subclass returns true here.
		 */
		public boolean hasHeaderForSection(int section) { 
			return false; 
		}
		public boolean hasFooterForSection(int section) { 
			return false; 
		}

		public void onBindHeaderViewHolderForSection(VH vh, int section) {
			throw new NotImplementedException("To use headers, onBindHeaderViewHolderForSection must be implemented.");
		}
		public int getHeaderViewTypeForSection(int section) {
			throw new NotImplementedException("To use headers, getHeaderViewTypeForSection must be implemented.");
		}

		public void onBindFooterViewHolderForSection(VH vh, int section) {
			throw new NotImplementedException("To use footers, onBindFooterViewHolderForSection must be implemented.");
		}
		public int getFooterViewTypeForSection(int section) {
			throw new NotImplementedException("To use footers, getFooterViewTypeForSection must be implemented.");
		}

		@Override
		public final int getItemCount() {
			// Counts every row, plus one slot for each header and each footer. For example,
			// section 0 with a header and 2 rows and section 1 with 3 rows and a footer gives 3 +
			// 4 = 7.
			int cellCount = 0;
			for (int sectionIndex = 0, sectionCount = getNumberOfSections(); 
					sectionIndex < sectionCount; 
					sectionIndex ++) {
				if (hasHeaderForSection(sectionIndex))
					cellCount++;
				if (hasFooterForSection(sectionIndex))
					cellCount++;
				
				cellCount += getNumberOfRowsInSection(sectionIndex);
			}
			return cellCount;
		}

		@Override
		public final void onBindViewHolder(VH vh, int position) {
			// rowInSectionIndex starts as the flat position, and each section's slots are
			// subtracted until the position falls inside one. In the example above, position 4
			// drops to 3 after header 0 and to 1 after section 0's two rows. It then binds row 1
			// of section 1.
			for (int sectionIndex = 0, sectionCount = getNumberOfSections(), 
					rowInSectionIndex = position; 
					sectionIndex < sectionCount; 
					sectionIndex ++) {
				if (hasHeaderForSection(sectionIndex)) {
					if (rowInSectionIndex == 0) {
						onBindHeaderViewHolderForSection(vh, sectionIndex);
						return;
					}
					rowInSectionIndex--;
				}

				int sectionRowCount = getNumberOfRowsInSection(sectionIndex);
				if (rowInSectionIndex < sectionRowCount) {
					onBindViewHolderForSectionAndRow(vh, sectionIndex, rowInSectionIndex);
					return;
				}
				rowInSectionIndex-= sectionRowCount;
				
				if (hasFooterForSection(sectionIndex)) {
					if (rowInSectionIndex == 0) {
						onBindFooterViewHolderForSection(vh, sectionIndex);
						return;
					}
					rowInSectionIndex--;
				}
			}
			// This is reached for any position at or past getItemCount(), such as 7 in the
			// example.
			throw new OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		@Override
		public final int getItemViewType(int position) {
			// Uses the same walk as onBindViewHolder. Header, footer and row types share one value
			// space, so RecyclerView picks the holder by that value alone.
			for (int sectionIndex = 0, sectionCount = getNumberOfSections(), 
					rowInSectionIndex = position; 
					sectionIndex < sectionCount; 
					sectionIndex ++) {
				if (hasHeaderForSection(sectionIndex)) {
					if (rowInSectionIndex == 0)
						return getHeaderViewTypeForSection(sectionIndex);
					rowInSectionIndex--;
				}

				int sectionRowCount = getNumberOfRowsInSection(sectionIndex);
				if (rowInSectionIndex < sectionRowCount)
					return getViewTypeForSectionAndRow(sectionIndex, rowInSectionIndex);
				rowInSectionIndex-= sectionRowCount;
				
				if (hasFooterForSection(sectionIndex)) {
					if (rowInSectionIndex == 0)
						return getFooterViewTypeForSection(sectionIndex);
					rowInSectionIndex--;
				}
			}
			throw new OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		/**
		 * Uses the same walk and returns true only when the position lands on a section's footer
		 * slot. The grid span lookup calls it.
		 */
		public final boolean isFooterViewAtPosition(int position) {
			for (int sectionIndex = 0, sectionCount = getNumberOfSections(), 
					rowInSectionIndex = position; 
					sectionIndex < sectionCount; 
					sectionIndex ++) {
				if (hasHeaderForSection(sectionIndex)) {
					if (rowInSectionIndex == 0)
						return false;
					rowInSectionIndex--;
				}

				int sectionRowCount = getNumberOfRowsInSection(sectionIndex);
				if (rowInSectionIndex < sectionRowCount)
					return false;
				rowInSectionIndex-= sectionRowCount;
				
				if (hasFooterForSection(sectionIndex)) {
					if (rowInSectionIndex == 0)
						return true;
					rowInSectionIndex--;
				}
			}
			throw new OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}

		/**
		 * Uses the same walk and returns true only when the position lands on a section's header
		 * slot.
		 */
		public final boolean isHeaderViewAtPosition(int position) {
			for (int sectionIndex = 0, sectionCount = getNumberOfSections(), 
					rowInSectionIndex = position; 
					sectionIndex < sectionCount; 
					sectionIndex ++) {
				if (hasHeaderForSection(sectionIndex)) {
					if (rowInSectionIndex == 0)
						return true;
					rowInSectionIndex--;
				}
				
				int sectionRowCount = getNumberOfRowsInSection(sectionIndex);
				if (rowInSectionIndex < sectionRowCount)
					return false;
				rowInSectionIndex-= sectionRowCount;
				
				if (hasFooterForSection(sectionIndex)) {
					if (rowInSectionIndex == 0)
						return false;
					rowInSectionIndex--;
				}
			}
			throw new OutOfBoundsException("Position exceeds number of cells in SectionedRecyclerView.");
		}
	}


	/**
	 * Unchecked with a package-private constructor. It is separate from java.lang's exception of
	 * the same name, so catch blocks must name this one.
	 */
	public static class IllegalArgumentException extends RuntimeException {
		IllegalArgumentException(String msg){
			super(msg);
		}
	}
	/**
	 * Unchecked, with a package-private constructor. The adapter walks throw it for positions past
	 * the last slot.
	 */
	public static class OutOfBoundsException extends RuntimeException {
		OutOfBoundsException(String msg){
			super(msg);
		}
	}
}
