/*
 * Fills a navigation drawer list with one row per string in the content list, gives rows 0 to 8 a
 * fixed icon, and starts a matching activity with a slide-left transition when a row is tapped
 * while the drawer is open. getView inflates a row or reuses a recycled one, keeps its views in a
 * ViewHolder tag, sets the icon by position and the label from the list, and attaches a click
 * listener that captures the position. setDrawer must be called before any row is tapped, because
 * the listener asks the drawer whether it is closed. The context must be an Activity, since every
 * launch casts it to call overridePendingTransition.
 */
package com.bellero.new_sport.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.navdrawer.SimpleSideDrawer;
import com.bellero.new_sport.tool.Utility;
import com.bellero.new_sport_ble.AllRecordActivity;
import com.bellero.new_sport_ble.CyclingActivity;
import com.bellero.new_sport_ble.PullUpActivity;
import com.bellero.new_sport_ble.PushUpActivity;
import com.bellero.new_sport_ble.R;
import com.bellero.new_sport_ble.SettingActivity;
import com.bellero.new_sport_ble.SitUpActivity;
import com.bellero.new_sport_ble.StepActivity;

import java.util.List;

public class ItemAdapter extends BaseAdapter {

    /** [List] - 内容 */
    private List<String> mContentList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Must be set through setDrawer before rows are tapped, because every click handler calls
     * isClosed on it.
     */
    private SimpleSideDrawer mSlidingMenu;

    private onMenuItemClick mCallback;

    /**
     * 设置菜单项点击事件<br/>
     * @param callback
     *                  菜单项点击事件
     */
    public void setOnMenuItemOnClickCallback(onMenuItemClick callback) {
        this.mCallback = callback;
    }

    public void setDrawer(SimpleSideDrawer slidingMenu) {
        this.mSlidingMenu = slidingMenu;
    }

    /**
     * Item
     */
    class ViewHolder {
        /** [ImageView] - Item图标 */
        ImageView itemIcon;
        /** [TextView] - Item文字 */
        TextView itemName;
    }

    /**
     * The list is held by reference, so its size and order decide the row count and the label at
     * each position. Positions past 8 get a label but no icon and no click action.
     */
    public ItemAdapter(Context context, List<String> lineList) {
        mContext = context;
        mContentList = lineList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mContentList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the string shown at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final int index = position;

        // A recycled view is reused only if it is the inflated layout that carries a ViewHolder
        // tag. A bare TextView has no such tag, so it is replaced with a fresh inflation instead
        // of being cast.
        if (convertView == null || (convertView instanceof TextView)) {
            convertView = mInflater.inflate(R.layout.view_navigation_draw_item, null);
            holder = new ViewHolder();
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.list_icon);
            holder.itemName = (TextView) convertView.findViewById(R.id.list_name);

            // The tag lets later binds of this view reuse the found children without calling
            // findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icons are chosen by position alone, so the order of the content list must match this
        // table. A recycled row bound at position 9 or later keeps whatever icon it had before.
        switch (position) {
        //0总纪录
        case 0:
            holder.itemIcon.setImageResource(R.drawable.menu_2);
            break;

        //1徒步
        case 1:
            holder.itemIcon.setImageResource(R.drawable.menu_3);
            break;

        //2 跑步
        case 2:
            holder.itemIcon.setImageResource(R.drawable.menu_4);
            break;

        //3 俯卧撑
        case 3:
            holder.itemIcon.setImageResource(R.drawable.menu_5);
            break;

        //4 引体向上
        case 4:
            holder.itemIcon.setImageResource(R.drawable.menu_6);
            break;

        //5坐立起坐
        case 5:
            holder.itemIcon.setImageResource(R.drawable.menu_7);
            break;

        //6动感单车
        case 6:
            holder.itemIcon.setImageResource(R.drawable.menu_8);
            break;

        // 7 单车
        case 7:
            holder.itemIcon.setImageResource(R.drawable.menu_9);
            break;

        //setting
        case 8:
            holder.itemIcon.setImageResource(R.drawable.menu_11);
            break;

        default:
            break;

        }

        // Relies on getCount returning the list size, so that position is always a valid index.
        holder.itemName.setText(mContentList.get(position));
        // Each bind sets a new listener that replaces the old one, so a recycled row launches the
        // target for its current position through the captured index.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Taps are ignored while the drawer reports closed, so rows act only while the
                // menu is showing.
                if (mSlidingMenu.isClosed()) {
                    return;
                }

                switch (index) {

                //总纪录
                case 0:
                {
                    Intent intent = new Intent(mContext, AllRecordActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } break;
                //徒步
                case 1:
                {
                    Intent intent = new Intent(mContext, StepActivity.class);
                    // Positions 1 and 2 open the same activity. Only the mode extra, which holds
                    // the sport type ID, tells them apart.
                    intent.putExtra("mode", Utility.SportType.SPORT_STEP.getSportID());
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } break;

                //跑步
                case 2:
                {
                    Intent intent = new Intent(mContext, StepActivity.class);
                    intent.putExtra("mode", Utility.SportType.SPORT_RUN.getSportID());
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } break;

                //俯卧撑
                case 3:{

                    Intent intent = new Intent(mContext, PushUpActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                }break;

                // 引体向上
                case 4:{

                    Intent intent = new Intent(mContext, PullUpActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                }break;

                //坐立起坐
                case 5:{

        			Intent intent = new Intent(mContext, SitUpActivity.class);
        			mContext.startActivity(intent);
        	        ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } break;

                //动感单车
                case 6: {

                	Intent intent = new Intent(mContext, CyclingActivity.class);
                	// Positions 6 and 7 share CyclingActivity in the same way, told apart by their
                	// mode sport IDs.
                	intent.putExtra("mode", Utility.SportType.SPORT_SPINNING_BIKE.getSportID());
        			mContext.startActivity(intent);
        	        ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } break;

                //单车
                case 7:{

                	Intent intent = new Intent(mContext, CyclingActivity.class);
                	intent.putExtra("mode", Utility.SportType.SPORT_BIKE.getSportID());
        			mContext.startActivity(intent);
        	        ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } break;

                //setting
                case 8:
                {
                    Intent intent = new Intent(mContext, SettingActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } break;
                default:
                    break;
                }
            }
        });

        return convertView;
    }

    public interface onMenuItemClick {
        void onItemClick(int index);
    }
}
