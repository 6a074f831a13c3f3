/*
 * Shows a list of SquareInfo.Comment records as rows with a round avatar, a nickname, a formatted
 * time and the comment content. A comment that replies to a different user is rendered as a reply
 * prefix, that user's name, a colon and the text, each part in its own color. Other comments show
 * their text unchanged. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 描述: 广场详情评论列表适配器
 */
public class SquareDetailsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ListView mListView;
    /**
     * Kept by reference; getCount and getView read it directly, so changes to it appear after
     * notifyDataSetChanged.
     */
    private List<SquareInfo.Comment> mDatalists;
    private Context mContext;
    /**
     * Avatar display options built from the comment face size dimension, in pixels.
     */
    private DisplayImageOptions mFaceOptions;

    public SquareDetailsAdapter(Context context, List<SquareInfo.Comment> datas, ListView listView) {
        mContext = context;
        mDatalists = datas;
        mListView = listView;
        mInflater = LayoutInflater.from(context);
        mFaceOptions = ImageUtils.getRoundOptions(context.getResources().getDimensionPixelOffset(R.dimen.square_details_comment_face_size));
    }

    @Override
    public int getCount() {
        return mDatalists.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.square_details_list_item, null);
            holder = new ViewHolder();
            holder.face = (ImageView) convertView.findViewById(R.id.iv_comment_face);
            holder.nickname = (TextView) convertView.findViewById(R.id.tv_comment_nickname);
            holder.time = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.content = (TextView) convertView.findViewById(R.id.tv_comment_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SquareInfo.Comment info = mDatalists.get(position);
        ImageLoader.getInstance().displayImage(info.getUseravatar(), holder.face, mFaceOptions);
        holder.nickname.setText(info.getUsername());

        // Comments with replycommentid 0, and replies a user makes to themselves, take the plain
        // branch.
        if (info.getReplycommentid() != 0 && info.getUserid() != info.getReplyuserid()) {
            SpannableString spnableInfo = new SpannableString(mContext.getResources().getString(R.string.reply) + info.getReplyusername() + ":" + info.getCommentcontent());
            // The offsets assume the reply string is two characters long. For a reply user name of
            // length 3, the prefix spans 0 to 2, the name 2 to 5, the colon 5 to 6 and the comment
            // 6 to the end.
            int replyend = 2;//回复
            int replyusernamestart = replyend;
            int replyusernameend = info.getReplyusername().length() + 2;
            int colonstart = replyusernameend;
            int colonend = colonstart + 1;
            int commentstart = colonend;

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps each color from spreading to text inserted at its
            // edges.
            spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragmentvideopager_time_text_color)), 0, replyend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_comment_username_color)), replyusernamestart, replyusernameend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragmentvideopager_time_text_color)), colonstart, colonend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.square_details_comment_content)), commentstart, spnableInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.content.setText(spnableInfo);
        } else {
            holder.content.setText(info.getCommentcontent());
        }

        holder.time.setText(TimeUtils.formatForFragmentEvent(info.getCommenttime()));
        return convertView;
    }

    /**
     * Caches a row's four views, so getView looks them up only when it inflates a new row.
     */
    private static class ViewHolder {
        public ImageView face;
        public TextView nickname;
        public TextView time;
        public TextView content;
    }
}
