/*
 * Feeds an expandable list from two caller-supplied lists kept side by side: children holds one
 * list of ChildItem per group, and groupNames holds each group's heading at the same index. Group
 * and child counts come only from children, so groupNames needs at least as many entries as
 * children has groups. Both lists are stored by reference, so changes made to them through the
 * caller's references are seen on later calls. Row views are recycled: convertView is reused when
 * given, or else inflated from the group or child layout, and then filled for the requested
 * position.
 */
package com.solrivex.acesse.expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrivex.acesse.R;

import java.util.ArrayList;

public class ExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<ArrayList<ChildItem>> children;
    /**
     * Read only by getGroupView, by the same index as children.
     */
    private ArrayList<String> groupNames;

    public ExpandableAdapter(Context context, ArrayList<ArrayList<ChildItem>> children, ArrayList<String> groupNames) {
        this.context = context;
        this.children = children;
        this.groupNames = groupNames;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return this.children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // The id is the position within its group, so the first child of every group gets id 0;
        // hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View row = convertView;
        if(row==null)
        {
            LayoutInflater inflater=(LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout attributes on the inflated root are not applied.
            row = inflater.inflate(R.layout.childview,null);
        }
        ChildItem child = this.children.get(groupPosition).get(childPosition);
        TextView childText = row.findViewById(R.id.child_text);
        childText.setText(child.getText());
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's child list, not its name from groupNames.
        return this.children.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.children.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View row = convertView;
        if(row==null)
        {
            LayoutInflater inflater=(LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.groupview, null);
        }
        LinearLayout linearLayout = row.findViewById(R.id.groupLayout);

        // Both branches set a background, so a recycled row never keeps the first group's drawable
        // once it is reused for another group.
        if (groupPosition == 0){
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.oval_blue2));
        } else {
            linearLayout.setBackgroundColor(context.getResources().getColor(R.color.list_background));
        }

        TextView groupText = row.findViewById(R.id.group_text);
        groupText.setText(this.groupNames.get(groupPosition));
        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
