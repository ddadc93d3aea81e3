/*
 * Binds a list of chat messages to list rows, inflating the companion layout for incoming messages
 * and the owner layout for outgoing ones. getView first picks text or image display from the
 * message's system type and from whether its text contains the image marker. It then fills sender,
 * time and avatar, and hides sender and time when the sender is empty. Avatars and attachments are
 * loaded through the shared ImageLoader instance with display options from Consts.
 */
package com.garvilio.skychat.skychatapp.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garvilio.skychat.skychatapp.R;
import com.garvilio.skychat.skychatapp.model.ChatModel;
import com.garvilio.skychat.skychatapp.ui.activities.ProfileActivity;
import com.garvilio.skychat.skychatapp.util.Consts;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Stored by reference in the constructor, so later edits to the caller's list show up in the
     * rows. getCount treats null as empty, but getItem and getView need a non-null list.
     */
    private final List<ChatModel> mChatMessages;

    public ChatAdapter(Context context, List<ChatModel> chatMessages) {
        this.mContext = context;
        this.mChatMessages = chatMessages;
    }

    @Override
    public int getCount() {
        return mChatMessages != null ? mChatMessages.size() : 0;
    }

    @Override
    public ChatModel getItem(int position) {
        return mChatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when items are inserted or removed
        // above it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatModel chatModel = getItem(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view;
        // A fresh row view is inflated on every call from the layout matching the message
        // direction.
        if (chatModel.isIncoming()) {
            view = inflater.inflate(R.layout.list_item_message_companion, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_message_owner, parent, false);
        }

        final ViewHolder holder = createViewHolder(view);
        view.setTag(holder);
        //MESSAGE
        if (TextUtils.equals(chatModel.getSystem(), Consts.CHAT_TYPE_MSG)) { // User MSG
            if (!chatModel.getText().contains(Consts.IMAGE_IDENTIFIER)) {
                holder.txtMessage.setText(chatModel.getText());
                holder.txtMessage.setVisibility(View.VISIBLE);
                holder.imgPhoto.setVisibility(View.GONE);
            } else {
                displayAttachImage(Consts.IMAGE_PREVIEW_PATH + chatModel.getText(), holder.imgPhoto);
                holder.txtMessage.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                // The text is still set on the hidden TextView, so the row keeps the message text
                // even when only the image is visible.
                holder.txtMessage.setText(chatModel.getText());
            }
        } else if (TextUtils.equals(chatModel.getSystem(), Consts.CHAT_TYPE_ENTER)) { // User ENTER
            if (!chatModel.getText().contains(Consts.IMAGE_IDENTIFIER)) {
                holder.txtMessage.setText(chatModel.getText());
                holder.txtMessage.setVisibility(View.VISIBLE);
                holder.imgPhoto.setVisibility(View.GONE);
            } else { // User ENTER WITH IMAGE
                displayAttachImage(Consts.IMAGE_PREVIEW_PATH + chatModel.getText(), holder.imgPhoto);
                holder.txtMessage.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtMessage.setText(chatModel.getText());
            }
        } else if (TextUtils.equals(chatModel.getSystem(), Consts.CHAT_TYPE_LEFT)) {  // User LEFT
            if (!chatModel.getText().contains(Consts.IMAGE_IDENTIFIER)) {
                holder.txtMessage.setText(mContext.getString(R.string.companion_left_chat));
                holder.txtMessage.setVisibility(View.VISIBLE);
                holder.imgPhoto.setVisibility(View.GONE);
            } else { // User LEFT WITH IMAGE
                displayAttachImage(Consts.IMAGE_PREVIEW_PATH + chatModel.getText(), holder.imgPhoto);
                holder.txtMessage.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                holder.txtMessage.setText(chatModel.getText());
            }
        }

        // An empty sender hides sender and time and leaves the avatar untouched. A null sender is
        // not equal to the empty string, so it takes the branch that shows them.
        if (!TextUtils.equals(chatModel.getSender(), Consts.EMPTY_STRING)) {
            if (chatModel.isIncoming()) {
                // Registered senders get their avatar from AVATAR_MINI_PATH + sender name.
                // Unregistered senders get the ic_no_avatar placeholder.
                if (chatModel.isReg()) {
                    final String url = Consts.AVATAR_MINI_PATH + chatModel.getSender();
                    displayAvatarImage(url, holder.civAvatar);
                } else {
                    holder.civAvatar.setImageResource(R.drawable.ic_no_avatar);
                }
            } else {
                if (chatModel.isReg()) {
                    final String url = Consts.AVATAR_MINI_PATH + chatModel.getSender();
                    displayAvatarImage(url, holder.civAvatar);
                    // Only outgoing rows from registered senders open ProfileActivity when the
                    // avatar is tapped. The "profile" extra carries the sender name currently
                    // shown in txtSender.
                    holder.civAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mContext.startActivity(new Intent(mContext, ProfileActivity.class).
                                    putExtra("profile", holder.txtSender.getText().toString()));
                        }
                    });
                } else {
                    holder.civAvatar.setImageResource(R.drawable.ic_no_avatar);
                }
            }
            holder.txtSender.setVisibility(View.VISIBLE);
            holder.txtSender.setText(chatModel.getSender());
            holder.txtTime.setVisibility(View.VISIBLE);
            // Time is shown as 24-hour HH:mm:ss, for example 14:05:09.
            holder.txtTime.setText(getTimeText(chatModel.getTime()));
        } else {
            holder.txtSender.setVisibility(View.GONE);
            holder.txtTime.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The avatar options show ic_no_avatar while loading, for an empty URI and on failure.
     */
    protected void displayAvatarImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, Consts.UIL_USER_AVATAR_DISPLAY_OPTIONS);
    }

    /**
     * Shows ic_loading as soon as loading starts. The other three callbacks do nothing, so any
     * fallback on failure comes only from UIL_DEFAULT_DISPLAY_OPTIONS.
     */
    protected void displayAttachImage(String attachUrl, final ImageView imageView) {
        ImageLoader.getInstance().displayImage(attachUrl, imageView,
                Consts.UIL_DEFAULT_DISPLAY_OPTIONS, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageView.setImageResource(R.drawable.ic_loading);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    /**
     * Both row layouts need all five ids, because getView uses every holder field without null
     * checks.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage =
                (TextView) v.findViewById(R.id.txtMessage);
        holder.txtSender =
                (TextView) v.findViewById(R.id.txtSender);
        holder.txtTime =
                (TextView) v.findViewById(R.id.txtTime);
        holder.imgPhoto =
                (ImageView) v.findViewById(R.id.imgPhoto);
        holder.civAvatar =
                (CircleImageView) v.findViewById(R.id.civAvatar);
        return holder;
    }


    private String getTimeText(Date date) {
        // A new formatter is made per call, so no SimpleDateFormat instance is shared between
        // threads. A null date makes format throw.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return fmt.format(date);
    }

    private static class ViewHolder {
        public TextView txtMessage;
        public TextView txtSender;
        public TextView txtTime;
        public ImageView imgPhoto;
        public CircleImageView civAvatar;
    }
}
