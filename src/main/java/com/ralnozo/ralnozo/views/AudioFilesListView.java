/*
 * Displays a list of jobs grouped by day under the headings "Today", "Yesterday" and "Older". The
 * inner adapter sorts jobs into three lists by modificationDate and keeps only the groups that
 * have jobs. setJobList fills the adapter, expands every group and scrolls to the top. Each child
 * row gets a background of JobItemDrawable instances. These ask the adapter, through IGetState,
 * whether the job is first, last, alone or in the middle of its group, and pick rounded corners to
 * match. Because the adapter stays expanded, isGroup can map flat list positions to headers, which
 * lets header taps be ignored.
 */
package com.ralnozo.ralnozo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.jobs.JobList;
import com.ralnozo.ralnozo.utils.DateUtils;
import com.ralnozo.ralnozo.utils.TimeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class AudioFilesListView extends ExpandableListView {
    /**
     * Size in pixels of the square box each rounded corner arc is drawn in, so the corner radius
     * is half of this.
     */
    private static final int s_borderRound = 15;
    /**
     * Inset in pixels of the background fill inside the border fill; the difference shows as a
     * one-pixel rim.
     */
    private static final int s_borderWidth = 1;
    /**
     * Position of a job within its day group, as returned by IGetState.getState: NONE is a middle
     * row, TOP the first, BOTTOM the last and SINGLE the only one.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_TOP = 1;
    private static final int STATE_BOTTOM = 2;
    private static final int STATE_SINGLE = 3;
    /**
     * Created in initialize; every constructor calls initialize, so it is never null once
     * construction ends.
     */
    private AudioFilesListAdapter mAdapter;
    /**
     * These defaults are overwritten from colour resources in initialize; they only matter until
     * then.
     */
    private int mBorderColor = Color.rgb(172, 178, 183);
    private int mBackgroundColor = Color.WHITE;
    private int mBackgroundPressedColor = Color.rgb(20, 75, 255);
    private int mBackgroundSelectedColor = Color.rgb(150, 174, 255);

    public AudioFilesListView(Context context) {
        super(context);
        initialize();
    }

    public AudioFilesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AudioFilesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Returns false without calling super when the flat position is a group header, so tapping a
     * header neither collapses it nor reaches click listeners; only job rows go through the normal
     * click handling.
     */
    @Override
    public boolean performItemClick(View v, int position, long id) {
        return !mAdapter.isGroup(position) && super.performItemClick(v, position, id);
    }

    /**
     * Replaces the shown jobs and expands every remaining group. isGroup counts positions as if
     * all groups are open, so this expansion keeps its answer in step with what is drawn.
     */
    public void setJobList(JobList list) {
        mAdapter.setJobList(list);
        if (mAdapter.getGroupCount() > 0) {
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                expandGroup(i);
            }

            // Scrolls back to the first flat position, the first group header, after the data
            // changes.
            setSelection(0);
        }
    }

    /**
     * Positions are the expandable-list group and child indices, not flat positions. The cast
     * holds because getChild only returns Job instances or null.
     */
    public Job getJob(int groupPosition, int childPosition) {
        return (Job) mAdapter.getChild(groupPosition, childPosition);
    }

    /**
     * Shared by all three constructors. It must run before setJobList or performItemClick, since
     * both use mAdapter.
     */
    private void initialize() {
        mBorderColor = getResources().getColor(
                R.color.audio_file_item_border_color);

        mBackgroundColor = getResources().getColor(
                R.color.audio_file_item_background_color);

        mBackgroundPressedColor = getResources().getColor(
                R.color.audio_file_item_background_pressed_color);

        mBackgroundSelectedColor = getResources().getColor(
                R.color.audio_file_item_background_selected_color);

        // Removing the expand arrow and the list selector leaves each row's own StateListDrawable
        // as the only pressed or selected highlight.
        setGroupIndicator(null);
        setSelector(new EmptyDrawable());
        // Zero divider height lets neighbouring rows touch, so their borders join into one rounded
        // box per group.
        setDividerHeight(0);

        mAdapter = new AudioFilesListAdapter();
        setAdapter(mAdapter);
    }

    /**
     * Lets a drawable ask, each time it draws, where its job sits in its group without holding the
     * lists itself.
     */
    private interface IGetState {
        int getState(Job tag);
    }

    /**
     * Paints one job row as a filled border shape with a smaller filled background shape on top,
     * leaving a one-pixel rim. The corner shape is chosen from the job's group position. Paint
     * uses the default fill style, so the open paths from the path builders are filled as closed
     * shapes.
     */
    private class JobItemDrawable extends Drawable {

        private Paint mBorderPaint;

        private Paint mBackgroundPaint;

        private Path mBorderPath;
        private Path mBackgroundPath;

        private int mBorderColor;
        private int mBackgroundColor;

        /**
         * mTag is the job this row shows and mState is the adapter; together they give the row
         * position at draw time.
         */
        private Job mTag;
        private IGetState mState;

        public JobItemDrawable(int borderColor, int backgroundColor, Job tag, IGetState state) {
            super();
            this.mBorderColor = borderColor;
            this.mBackgroundColor = backgroundColor;
            this.mTag = tag;
            this.mState = state;

            mBorderPaint = new Paint();
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setAntiAlias(true);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(mBackgroundColor);
            mBackgroundPaint.setAntiAlias(true);
        }

        /**
         * Dropping the cached paths forces draw to rebuild them for the new bounds; otherwise old
         * sizes would be reused.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            mBorderPath = null;
            mBackgroundPath = null;
            super.onBoundsChange(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            // The outer border shape goes first and the inset background is painted over it;
            // reversing the order would hide the background.
            int state = mState.getState(mTag);
            canvas.drawPath(getBorderPath(state), mBorderPaint);
            canvas.drawPath(getBackgroundPath(state), mBackgroundPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        /**
         * UNKNOWN is returned because the rounded corners leave parts of the bounds unpainted, so
         * the drawable is not opaque.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        /**
         * Builds the path lazily from the full bounds and keeps it until onBoundsChange clears it.
         * The state is read only when the path is built, so a cached path keeps the corner shape
         * of the first draw. An unknown state leaves the path null.
         */
        private Path getBorderPath(int state) {
            if (mBorderPath == null) {
                RectF r = new RectF(getBounds());
                switch (state) {
                case STATE_NONE:
                    mBorderPath = getNonePath(r);
                    break;
                case STATE_TOP:
                    mBorderPath = getTopPath(r);
                    break;
                case STATE_BOTTOM:
                    mBorderPath = getBottomPath(r);
                    break;
                case STATE_SINGLE:
                    mBorderPath = getSinglePath(r);
                    break;
                }
            }
            return mBorderPath;
        }

        /**
         * Shrinks the bounds by s_borderWidth before building the same shape. The top edge is
         * inset only for TOP and SINGLE rows; middle and bottom rows fill to their top edge, so
         * only the first row of a group shows a top rim. For example, bounds 0,0,100,40 with NONE
         * give a fill of 1,0,99,39.
         */
        private Path getBackgroundPath(int state) {
            if (mBackgroundPath == null) {
                Rect bound = getBounds();
                switch (state) {
                case STATE_NONE:
                    RectF r = new RectF(bound.left + s_borderWidth, bound.top,
                            bound.right - s_borderWidth, bound.bottom
                                    - s_borderWidth);
                    mBackgroundPath = getNonePath(r);
                    break;
                case STATE_TOP:
                    r = new RectF(bound.left + s_borderWidth, bound.top
                            + s_borderWidth, bound.right - s_borderWidth,
                            bound.bottom - s_borderWidth);
                    mBackgroundPath = getTopPath(r);
                    break;
                case STATE_BOTTOM:
                    r = new RectF(bound.left + s_borderWidth, bound.top,
                            bound.right - s_borderWidth, bound.bottom
                                    - s_borderWidth);
                    mBackgroundPath = getBottomPath(r);
                    break;
                case STATE_SINGLE:
                    r = new RectF(bound.left + s_borderWidth, bound.top
                            + s_borderWidth, bound.right - s_borderWidth,
                            bound.bottom - s_borderWidth);
                    mBackgroundPath = getSinglePath(r);
                    break;
                }
            }
            return mBackgroundPath;
        }

        /**
         * Rounds the two upper corners and keeps the lower ones square. The path runs from the
         * bottom-left corner up the left side, arcs through the top-left box, crosses the top,
         * arcs through the top-right box and runs down to the bottom-right corner.
         */
        private Path getTopPath(RectF rect) {
            Path path = new Path();
            path.moveTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.top + s_borderRound);
            RectF arcR = new RectF(rect.left, rect.top, rect.left
                    + s_borderRound, rect.top + s_borderRound);
            // Sweeps from 180 to 270 degrees, the upper-left quarter of the corner box; arcTo
            // joins its start to the previous point with a line.
            path.arcTo(arcR, -180, 90);
            path.lineTo(rect.left + s_borderRound, rect.top);
            path.lineTo(rect.right - s_borderRound, rect.top);
            RectF arcR1 = new RectF(rect.right - s_borderRound, rect.top,
                    rect.right, rect.top + s_borderRound);
            path.arcTo(arcR1, -90, 90);
            path.lineTo(rect.right, rect.top + s_borderRound);
            path.lineTo(rect.right, rect.bottom);
            return path;
        }

        /**
         * Mirror of getTopPath for the last row: it starts at the top-right corner, rounds the
         * lower-right and lower-left corners and ends at the top-left corner.
         */
        private Path getBottomPath(RectF rect) {
            Path path = new Path();
            path.moveTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.bottom - s_borderRound);
            RectF arcR = new RectF(rect.right - s_borderRound, rect.bottom
                    - s_borderRound, rect.right, rect.bottom);
            path.arcTo(arcR, 0, 90);
            path.lineTo(rect.right - s_borderRound, rect.bottom);
            path.lineTo(rect.left + s_borderRound, rect.bottom);
            RectF arcR1 = new RectF(rect.left, rect.bottom - s_borderRound,
                    rect.left + s_borderRound, rect.bottom);
            path.arcTo(arcR1, 90, 90);
            path.lineTo(rect.left, rect.top);
            return path;
        }

        /**
         * Rounds all four corners for a group with one job, going clockwise from the left side.
         * The path ends at the last arc and is closed by the fill.
         */
        private Path getSinglePath(RectF rect) {
            Path path = new Path();
            path.moveTo(rect.left, rect.bottom - s_borderRound);
            path.lineTo(rect.left, rect.top + s_borderRound);
            RectF arcR = new RectF(rect.left, rect.top, rect.left
                    + s_borderRound, rect.top + s_borderRound);
            path.arcTo(arcR, -180, 90);
            path.lineTo(rect.left + s_borderRound, rect.top);
            path.lineTo(rect.right - s_borderRound, rect.top);
            RectF arcR1 = new RectF(rect.right - s_borderRound, rect.top,
                    rect.right, rect.top + s_borderRound);
            path.arcTo(arcR1, -90, 90);
            path.lineTo(rect.right, rect.top + s_borderRound);
            path.lineTo(rect.right, rect.bottom - s_borderRound);
            RectF arcR2 = new RectF(rect.right - s_borderRound, rect.bottom
                    - s_borderRound, rect.right, rect.bottom);
            path.arcTo(arcR2, 0, 90);
            path.lineTo(rect.right - s_borderRound, rect.bottom);
            path.lineTo(rect.left + s_borderRound, rect.bottom);
            RectF arcR3 = new RectF(rect.left, rect.bottom - s_borderRound,
                    rect.left + s_borderRound, rect.bottom);
            path.arcTo(arcR3, 90, 90);
            return path;
        }

        /**
         * Plain rectangle for middle rows; the fill closes the open left side.
         */
        private Path getNonePath(RectF rect) {
            Path path = new Path();
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.left, rect.bottom);
            return path;
        }
    }

    /**
     * Holds jobs in three lists keyed by the group names in mGroup. mGroup holds only the names of
     * non-empty groups, in today, yesterday, older order, so group positions shift when a group is
     * missing. getGroupIndex and getList turn a position or name back into the right list.
     */
    private class AudioFilesListAdapter extends BaseExpandableListAdapter
            implements IGetState {
        private static final String s_nameToday = "Today";
        private static final String s_nameYesterday = "Yesterday";
        private static final String s_nameOlder = "Older";

        /**
         * Fixed list identifiers that getGroupIndex returns and getChild and getChildrenCount
         * switch on; they are not group positions.
         */
        private static final int s_today_index = 0;
        private static final int s_yesterday_index = 1;
        private static final int s_older_index = 2;
        /**
         * Names of the groups that are currently shown. clear resets it to all three names, in
         * order.
         */
        private LinkedList<String> mGroup = new LinkedList<String>();
        private LinkedList<Job> mTodayList = new LinkedList<Job>();
        private LinkedList<Job> mYesterdayList = new LinkedList<Job>();
        private LinkedList<Job> mOlderList = new LinkedList<Job>();
        /**
         * Newest first; the result is negated so that later dates sort ahead. Submitted jobs
         * sort by submitDate and others by modificationDate. A null date counts as
         * today.
         */
        private final Comparator<Job> mJobComparator = new Comparator<Job>() {
            @Override
            public int compare(Job lhs, Job rhs) {
                Calendar date1 = getJobDate(lhs);
                Calendar date2 = getJobDate(rhs);
                return -date1.compareTo(date2);
            }

            // Returns a non-null Calendar, so compare never receives null.
            private Calendar getJobDate(Job job) {
                Calendar submitDate = job.status == Job.STATUS_SUBMITTED ? job.submitDate
                        : job.modificationDate;
                return submitDate == null ? DateUtils.getToday() : submitDate;
            }
        };

        public AudioFilesListAdapter() {
        }

        /**
         * Buckets each job by modificationDate alone, even for submitted jobs that are later
         * sorted by submitDate. Then it drops empty group names, sorts each list newest first and
         * notifies the view. A null or empty list leaves no groups at all.
         */
        public void setJobList(JobList list) {
            clear();
            if (list != null && list.size() > 0) {
                DateUtils util = new DateUtils();
                for (int i = 0; i < list.size(); i++) {
                    Job item = list.get(i);
                    if (util.isToday(item.modificationDate)) {
                        mTodayList.addLast(item);
                    } else if (util.isYesterday(item.modificationDate)) {
                        mYesterdayList.addLast(item);
                    } else {
                        mOlderList.addLast(item);
                    }
                }

                // Empty groups are removed by name, so the rest keep their relative order; with
                // jobs only from today and last week, mGroup becomes Today, Older.
                if (mTodayList.size() == 0) {
                    mGroup.remove(AudioFilesListAdapter.s_nameToday);
                }

                if (mYesterdayList.size() == 0) {
                    mGroup.remove(AudioFilesListAdapter.s_nameYesterday);
                }

                if (mOlderList.size() == 0) {
                    mGroup.remove(AudioFilesListAdapter.s_nameOlder);
                }

                sort(mTodayList);
                sort(mYesterdayList);
                sort(mOlderList);

                notifyDataSetChanged();
            } else {
                // With no jobs, no day group is left.
                mGroup.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Maps a flat list position to whether it is a group header, assuming every group is
         * expanded. The running size is the header plus the children of each group so far, which
         * is the flat position of the next header. For example, with Today holding 2 jobs and
         * Older 3: 0 is a header, size becomes 3 after Today and 7 after Older, so positions 3 and
         * 7 return true.
         */
        public boolean isGroup(int position) {
            boolean value = false;
            if (position == 0) {
                return true;
            }
            int size = 0;
            for (int i = 0; i < mGroup.size(); i++) {
                LinkedList<Job> list = getList(mGroup.get(i));
                // The +1 counts the group's own header row.
                size += list.size() + 1;
                if (position == size) {
                    return true;
                }
            }

            return value;
        }

        /**
         * Gives a row's group position by checking each list in turn. A single-job group is tested
         * first, so a lone job is SINGLE rather than TOP, even though it is also first and last.
         * Single-job matching uses contains, which relies on equals, while first and last use
         * identity. A null tag or a job in no list gives STATE_NONE.
         */
        @Override
        public int getState(Job tag) {
            int state = STATE_NONE;
            if (tag != null) {
                if (mTodayList.size() == 1 && mTodayList.contains(tag)
                        || mYesterdayList.size() == 1
                        && mYesterdayList.contains(tag) || mOlderList.size() == 1
                        && mOlderList.contains(tag)) {
                    state = STATE_SINGLE;
                } else if (!mTodayList.isEmpty()
                        && tag == mTodayList.getFirst() || !mYesterdayList.isEmpty()
                        && tag == mYesterdayList.getFirst()
                        || !mOlderList.isEmpty() && tag == mOlderList.getFirst()) {
                    state = STATE_TOP;
                } else if (!mTodayList.isEmpty() && tag == mTodayList.getLast()
                        || !mYesterdayList.isEmpty()
                        && tag == mYesterdayList.getLast() || !mOlderList.isEmpty()
                        && tag == mOlderList.getLast()) {
                    state = STATE_BOTTOM;
                }
            }
            return state;
        }

        /**
         * An unknown group name makes getGroupIndex return -1, which matches no case, so the
         * result is null.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object item = null;
            switch (getGroupIndex(groupPosition)) {
            case s_today_index:
                item = mTodayList.get(childPosition);
                break;

            case s_yesterday_index:
                item = mYesterdayList.get(childPosition);
                break;

            case s_older_index:
                item = mOlderList.get(childPosition);
                break;
            }

            return item;
        }

        /**
         * The child index within its group serves as the id.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            switch (getGroupIndex(groupPosition)) {
            case s_today_index:
                count = mTodayList.size();
                break;

            case s_yesterday_index:
                count = mYesterdayList.size();
                break;

            case s_older_index:
                count = mOlderList.size();
                break;
            }

            return count;
        }

        /**
         * Reuses convertView when given, but builds a new background each time because the
         * drawables hold the bound job. The status text style, date column and time column all
         * depend on whether the job is submitted.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AudioFilesListView.this
                        .getContext()).inflate(R.layout.job_list_item, parent,
                        false);
            }
            // StateListDrawable uses the first entry whose state set matches, so pressed must come
            // before selected and both before the plain enabled entry.
            StateListDrawable listDrawable = new StateListDrawable();

            Job job = (Job) getChild(groupPosition, childPosition);
            DateUtils util = new DateUtils();
            listDrawable.addState(PRESSED_ENABLED_STATE_SET,
                    new JobItemDrawable(mBorderColor, mBackgroundPressedColor, job, this));
            listDrawable.addState(SELECTED_STATE_SET, new JobItemDrawable(
                    mBorderColor, mBackgroundSelectedColor, job, this));
            listDrawable.addState(ENABLED_STATE_SET, new JobItemDrawable(
                    mBorderColor, mBackgroundColor, job, this));
            // The background goes on the inner job_list_item view, not on the row root.
            View item = convertView.findViewById(R.id.job_list_item);
            item.setBackgroundDrawable(listDrawable);

            TextView tv = (TextView) convertView.findViewById(R.id.title);
            tv.setText(job.name);

            tv = (TextView) convertView.findViewById(R.id.status);
            tv.setText(job.getStatusString());
            // Submitted and unsubmitted jobs each restyle the status text
            // and fill the date and time columns.
            if (job.status == Job.STATUS_SUBMITTED) {
                tv.setTextAppearance(AudioFilesListView.this.getContext(),
                        R.style.audio_file_item_submited);
            } else {
                tv.setTextAppearance(AudioFilesListView.this.getContext(),
                        R.style.audio_file_item_unsubmited);
            }

            // Dates from today or yesterday show a time of day, since the group heading already
            // names the day; older ones show a short date. Submitted jobs use submitDate and
            // others modificationDate.
            tv = (TextView) convertView.findViewById(R.id.date);
            if (job.status == Job.STATUS_SUBMITTED) {
                if (util.isToday(job.submitDate)
                        || util.isYesterday(job.submitDate)) {
                    tv.setText(util.dateToString(job.submitDate,
                            AudioFilesListView.this.getContext().getString(
                                    R.string.time_format)));
                } else {
                    tv.setText(util.dateToString(job.submitDate,
                            AudioFilesListView.this.getContext().getString(
                                    R.string.short_date_format)));
                }
            } else {
                if (util.isToday(job.modificationDate)
                        || util.isYesterday(job.modificationDate)) {
                    tv.setText(util.dateToString(job.modificationDate,
                            AudioFilesListView.this.getContext().getString(
                                    R.string.time_format)));
                } else {
                    tv.setText(util.dateToString(job.modificationDate,
                            AudioFilesListView.this.getContext().getString(
                                    R.string.short_date_format)));
                }
            }

            // The time column shows the customer job number for submitted jobs and the formatted
            // duration for others.
            tv = (TextView) convertView.findViewById(R.id.time);
            if (job.status == Job.STATUS_SUBMITTED) {
                tv.setText(job.customerJobNumber);
            } else {
                tv.setText(TimeUtils.millisToString(job.duration));
            }

            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AudioFilesListView.this
                        .getContext()).inflate(R.layout.job_group_list_item,
                        parent, false);
            }

            TextView textView = (TextView) convertView
                    .findViewById(R.id.group_name);
            textView.setText(getGroup(groupPosition).toString());
            return convertView;
        }

        /**
         * Returns the group's display name, which getGroupView shows as text.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return mGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mGroup.size();
        }

        /**
         * Uses the fixed list identifier, so a group keeps its id when groups before it are
         * missing.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return getGroupIndex(groupPosition);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Turns a group position into the fixed list identifier by comparing names. A name outside
         * the three known ones gives -1; a position outside mGroup makes LinkedList.get throw.
         */
        private int getGroupIndex(int groupPosition) {
            int pos = -1;
            if (mGroup.get(groupPosition)
                    .equals(AudioFilesListAdapter.s_nameToday)) {
                pos = AudioFilesListAdapter.s_today_index;
            } else if (mGroup.get(groupPosition).equals(
                    AudioFilesListAdapter.s_nameYesterday)) {
                pos = AudioFilesListAdapter.s_yesterday_index;
            } else if (mGroup.get(groupPosition).equals(
                    AudioFilesListAdapter.s_nameOlder)) {
                pos = AudioFilesListAdapter.s_older_index;
            }
            return pos;
        }

        /**
         * Returns the list behind a group name, or null for any other name.
         */
        private LinkedList<Job> getList(String group) {
            LinkedList<Job> list = null;
            if (group.equals(AudioFilesListAdapter.s_nameToday)) {
                list = mTodayList;
            } else if (group.equals(AudioFilesListAdapter.s_nameYesterday)) {
                list = mYesterdayList;
            } else if (group.equals(AudioFilesListAdapter.s_nameOlder)) {
                list = mOlderList;
            }

            return list;
        }

        /**
         * Sorting in place with mJobComparator puts the newest job first, which getState then
         * treats as the TOP row.
         */
        private void sort(LinkedList<Job> list) {
            if (list != null && list.size() > 0) {
                Collections.sort(list, mJobComparator);
            }
        }

        /**
         * Puts all three group names back so setJobList can drop the ones that stay empty; the
         * jobs from any earlier call are discarded.
         */
        private void clear() {
            if (mGroup != null) {
                mGroup.clear();
                mGroup.addLast(AudioFilesListAdapter.s_nameToday);
                mGroup.addLast(AudioFilesListAdapter.s_nameYesterday);
                mGroup.addLast(AudioFilesListAdapter.s_nameOlder);
            }
            if (mTodayList != null) {
                mTodayList.clear();
            }
            if (mYesterdayList != null) {
                mYesterdayList.clear();
            }
            if (mOlderList != null) {
                mOlderList.clear();
            }
        }
    }

    /**
     * Draws nothing; used as the list selector so the default highlight does not cover the custom
     * row backgrounds.
     */
    private class EmptyDrawable extends Drawable {

        @Override
        public void draw(Canvas canvas) {
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }
}
