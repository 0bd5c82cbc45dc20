/*
 * Flattens the owner's sections into one list of RecyclerView positions: an optional table header,
 * then for each section an optional header row, its item rows and an optional footer row.
 * rebuildIndex caches the section counts and the total, so it must run again after the owner's
 * data changes and before positions are read. Item rows use the owner's view types of 0 or more.
 * Header and footer rows carry negative type constants in IndexPath.row, which onCreateViewHolder
 * turns into holders.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNT.R;

import static com.welriria.apis.GroupedListController.AUTOMATICHEADER;
import static com.welriria.apis.GroupedListController.DEFAULTSECTIONHEADER;
import static com.welriria.apis.GroupedListController.EMPTYSECTIONFOOTER;
import static com.welriria.apis.GroupedListController.EMPTYSECTIONHEADER;
import static com.welriria.apis.GroupedListController.SECTIONFOOTER;
import static com.welriria.apis.GroupedListController.TABLEHEADER;
import static com.welriria.apis.GroupedListController.USERBASEHEADER;

public final class TableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public final GroupedListController owner;

    public int headerRows;
    public int footerRows;
    public int totalRows;
    public int separatorRows;

    /**
     * Row counts per section as cached by rebuildIndex; flatPosition and rowAt read these, not
     * live counts.
     */
    public Integer[] sectionRowCounts;
    /**
     * rowAt changes and returns this single instance, so a caller must copy it to keep it past the
     * next call.
     */
    public final IndexPath position = new IndexPath();

    public TableAdapter(GroupedListController owner) {
        super();
        this.owner = owner;

        rebuildIndex();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id follows the slot rather than the item.
        return position;
    }

    @Override
    public int getItemCount() {
        return totalRows;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath pos = rowAt(position);
        int viewType = pos.row;
        // Negative rows are special row codes and serve directly as the view type.
        if (viewType >= 0)
            viewType = owner.viewTypeAt(pos);

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseCellViewHolder holder0 = (BaseCellViewHolder) holder;
        IndexPath indexPath = rowAt(position);
        holder0.bindRow(indexPath);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        GroupedListController owner0 = owner;
        // Types of 0 or more go to the owner, and negative types at or above USERBASEHEADER to the
        // owner's headerForType. The remaining constants build the built-in header and footer
        // rows, and any other type yields null.
        if (type >= 0)
            return owner0.holderForType(type);
        else if (type >= USERBASEHEADER)
            return owner0.headerForType(type);
        else if (type == TABLEHEADER)
            return new RowHolder(this);
        else if (type == DEFAULTSECTIONHEADER) {
            int listHeader = owner.isGrouped ? R.layout.listheader_sectioned_grouped : R.layout.listheader_sectioned;
            View viewTrailLabel = owner0.vInflater.inflate(listHeader, owner.recyclerView, false);
            return new TrailStatusHolder(this, (TextView) viewTrailLabel, 1);
        } else if (type == SECTIONFOOTER) {
            int listFooter = owner.isGrouped ? R.layout.listfooter_sectioned_grouped : R.layout.listfooter_sectioned;
            View viewTrailLabel = owner0.vInflater.inflate(listFooter, owner.recyclerView, false);
            return new TrailStatusHolder(this, (TextView) viewTrailLabel, 0);
        } else if (type == EMPTYSECTIONHEADER || type == EMPTYSECTIONFOOTER) {
            int listEmpty = R.layout.listheader_empty;
            View trailLabel = owner0.vInflater.inflate(listEmpty, owner.recyclerView, false);
            return new TrailStatusHolder(this, (TextView) trailLabel, type == EMPTYSECTIONHEADER ? 1 : 0);
        }

        return null;
    }

    public final void rebuildIndex() {
        headerRows = GroupedListController.isTableHeaderEnabled(owner) ? 1 : 0;
        separatorRows = GroupedListController.areHeadersEnabled(owner) ? 1 : 0;
        footerRows = GroupedListController.areFootersEnabled(owner) ? 1 : 0;

        // Example: with the table header, headers and footers all enabled, two sections of 1 and 3
        // rows give 1 + (1+1+1) + (1+3+1) = 9 positions.
        totalRows = headerRows;
        sectionRowCounts = new Integer[owner.numberOfSections()];
        for (int section = 0; section < sectionRowCounts.length; section++) {
            sectionRowCounts[section] = owner.numberOfRowsInSection(section);
            totalRows += separatorRows + sectionRowCounts[section] + footerRows;
        }
    }

    public final int flatPosition(IndexPath pos) {
        // Example with the 9-position layout: for section 1, row 2 the count starts at 2, skipping
        // section 0 adds 3 to reach 5, and the method returns 7.
        int flatPosition = headerRows + separatorRows;
        for (int section = 0; section < sectionRowCounts.length; section++) {
            int rows = sectionRowCounts[section];
            if (section != pos.section) {
                flatPosition += rows + footerRows + separatorRows;
                continue;
            }
            if (pos.row < 0)
                return flatPosition - 1; // Header row of the section
            if (rows > pos.row)
                return flatPosition + pos.row; // Range is within section
            break;
        }

        // Reached when the section or the row is out of range.
        throw new ArrayIndexOutOfBoundsException(flatPosition);
    }

    public final IndexPath rowAt(int flatPosition) {
        position.section = 0;
        if (flatPosition == 0 && headerRows > 0) {
            position.row = TABLEHEADER;
            return position;
        }

        int listPosition = headerRows;
        // In the 9-position layout, positions 1 and 4 are section headers, 2 and 5 to 7 are items,
        // and 3 and 8 are footers.
        for (; position.section < sectionRowCounts.length; position.section++) {
            if (separatorRows > 0) {
                if (listPosition == flatPosition) {
                    int separatorType = owner.headerTypeForSection(position.section);
                    if (separatorType == AUTOMATICHEADER) {
                        String errorTitle = owner.titleForHeaderInSection(position.section);
                        // A null title, or an empty title in section 0 while showFirstHeader is
                        // off, gives an empty header row; any other automatic header gets the
                        // default layout.
                        if (errorTitle == null || position.section == 0 && !owner.showFirstHeader && errorTitle.length() == 0)
                            separatorType = EMPTYSECTIONHEADER; // listheader_empty
                        else
                            separatorType = DEFAULTSECTIONHEADER;
                    }
                    position.row = separatorType;
                    return position;
                }
                listPosition += separatorRows;
            }
            if (sectionRowCounts[position.section] + listPosition > flatPosition) {
                position.row = flatPosition - listPosition;
                return position;
            }

            listPosition += sectionRowCounts[position.section];
            if (footerRows > 0) {
                if (listPosition == flatPosition) {
                    // A null footer title gives an empty footer row.
                    if (owner.titleForFooterInSection(position.section) == null)
                        position.row = EMPTYSECTIONFOOTER; // listheader_empty
                    else
                        position.row = SECTIONFOOTER;
                    return position;
                }
                listPosition += footerRows;
            }
        }

        // Reached for a position at or past totalRows.
        throw new ArrayIndexOutOfBoundsException(listPosition);
    }

} // end TableAdapter
