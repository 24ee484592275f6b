/*
 * Shows saved notices in a list, lets the user open one in a dialog, follow its link, or delete
 * it, and closes itself when there are none. The adapter parses the JSON object string returned by
 * ApiClient.getNotification() into a list of JSON arrays, newest key first, each holding a message
 * at index 0, a title at index 1 and a link at index 2. Deleting removes the entry from the
 * in-memory list and then writes a copy of the stored object without the matching array back
 * through ApiClient.setNotification. refresh() re-reads the store, so callers must invoke it only
 * after onCreateView has created the adapter.
 */
package com.teltavex.configurator.paid.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    RecyclerView recyclerView;
    /**
     * Created in onCreateView; until then refresh() has no adapter to reload.
     */
    NotificationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.not_rec);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter loads its notices in its constructor, so the size check just below already
        // sees the parsed list.
        setUpAdapter();
        // With nothing to show, the fragment removes itself from the back stack and shows a toast,
        // but still returns its view to the framework.
        if (adapter.getNotices().size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            Toast.makeText(getActivity(), "No Notifications", Toast.LENGTH_SHORT).show();

        }
        return view;

    }

    private void setUpAdapter() {
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reloads the list from storage and redraws it, dropping any order or deletions made only in
     * memory.
     */
    public void refresh(){
        adapter.loadNotices();
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NoticeViewHolder> {
        /**
         * One entry per key of the stored JSON object; each array is read as [message, title,
         * link].
         */
        ArrayList<JSONArray> notices = new ArrayList<>();

        @Override
        public void onBindViewHolder(NoticeViewHolder holder, int position) {
            bindNotice(holder, position);
        }

        @Override
        public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public ArrayList<JSONArray> getNotices() {
            return notices;
        }

        /**
         * Parses the stored notices eagerly so getItemCount() and the emptiness check in
         * onCreateView are correct on first use.
         */
        public NotificationAdapter() {
            try {
                JSONObject notJson = new JSONObject(ApiClient.getNotification());
                Iterator<?> keys = notJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    notices.add(notJson.getJSONArray(key));
                }
                // Reverses the order keys() yielded, so keys seen as a, b, c become rows c, b, a.
                ArrayList<JSONArray> temp = new ArrayList<>();
                for (int i = notices.size()-1; i >=0 ; i--) {
                    temp.add(notices.get(i));
                }
                notices.clear();
                notices.addAll(temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        public NoticeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View cardView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_notice, parent, false);
            return new NoticeViewHolder(cardView);
        }

        public void bindNotice(final NoticeViewHolder holder, final int position) {
            try {
                // position comes from this bind and is captured by both listeners below.
                final JSONArray notice = notices.get(position);
                holder.titleText.setText(notice.getString(1));
                holder.msgText.setText(notice.getString(0));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                        // Tapping a row opens a dialog with the same title and message; "Ok" opens
                        // the navigation drawer if it is shut, and "learn more" opens the link.
                        new MaterialDialog.Builder(getActivity())
                                .title(notice.getString(1)).content(notice.getString(0))
                                .positiveText("Ok").negativeText("learn more")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                                        if (!drawer.isDrawerOpen(Gravity.START)) {
                                            drawer.openDrawer(Gravity.START);
                                        }

                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                        // The link is read only when the button is pressed; if
                                        // index 2 is absent the JSONException is caught and
                                        // nothing opens.
                                        Uri uri = null;
                                        try {
                                            uri = Uri.parse(notice.getString(2));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                })
                                .show();
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press asks for confirmation before the notice is deleted.
                        new MaterialDialog.Builder(getActivity())
                                .title("Delete").content("Are you sure?")
                                .positiveText("Yes").negativeText("No")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        // Removes the row from memory first, then removes it from
                                        // storage; the two steps are independent, so a failure
                                        // while storing leaves the row gone from the screen only.
                                        JSONArray deleted = notices.remove(position);
                                        notifyDataSetChanged();
                                        try {
                                            // Entries are matched by comparing each stored array's
                                            // string form with the removed one, and only the first
                                            // match is removed.
                                            JSONObject notJson = new JSONObject(ApiClient.getNotification());
                                            Iterator<?> keys = notJson.keys();
                                            while (keys.hasNext()) {
                                                if (notJson.getJSONArray(keys.next().toString()).toString().equals(deleted.toString())) {
                                                    // Removing through the key iterator is how the
                                                    // matched key is dropped from notJson before it is
                                                    // written back.
                                                    keys.remove();
                                                    break;
                                                }
                                            }
                                            ApiClient.setNotification(notJson.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                    }
                                }).show();
                        // Returning true consumes the long press, so the tap listener is not also
                        // fired.
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        /**
         * Same parse and reversal as the constructor, but it clears first and notifies the view,
         * so repeated calls never duplicate rows.
         */
        public void loadNotices() {
            notices.clear();
            try {
                JSONObject notJson = new JSONObject(ApiClient.getNotification());
                Iterator<?> keys = notJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    notices.add(notJson.getJSONArray(key));
                }
                ArrayList<JSONArray> temp = new ArrayList<>();
                for (int i = notices.size()-1; i >=0 ; i--) {
                    temp.add(notices.get(i));
                }
                notices.clear();
                notices.addAll(temp);
                notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Caches the title and message views of one inflated notice card.
         */
        public class NoticeViewHolder extends RecyclerView.ViewHolder {
            TextView titleText, msgText;

            public NoticeViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.titletext);
                msgText = (TextView) itemView.findViewById(R.id.msg);
            }
        }
    }
}
