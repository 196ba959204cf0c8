/*
 * Lists the doorbells that a LAN search finds and lets the user add one. onCreate builds the
 * toolbar, a RecyclerView backed by RecordAdapter over the shared list, and a spinner dialog, then
 * starts a search; the refresh button repeats it. searchCamera runs Camera.SearchLAN on a
 * background thread, guarded by isSearched, and onPostExecute hands the new results to
 * RecordAdapter.setData. Tapping a row calls done, which rejects a UID already in
 * MainActivity.cameraList. Otherwise done saves the device to the database, opens MainActivity
 * with the device fields and finishes.
 */
package com.calterel.doorbell;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.db.DatabaseManager;
import com.calterel.doorbell.utils.Utils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo2;

import java.util.ArrayList;
import java.util.List;

public class LanOnlineBellActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private Button searchBt;
    private RecyclerView recyclerView;
    private RecordAdapter recordAdapter;
    /**
     * Both the activity and RecordAdapter read this list; setData swaps in a new one after each
     * search, so any reference to it must be read again, not cached.
     */
    private List<SearchResult> list = new ArrayList<SearchResult>();
    /**
     * True while a search is running: searchCamera sets it and onPostExecute clears it, so refresh
     * taps during a search start no second task.
     */
    private boolean isSearched = false;
    /**
     * Created once in onCreate, then shown in onPreExecute and dismissed in onPostExecute for each
     * search; it is not cancelable, which blocks input until results arrive.
     */
    private ProgressDialog progressdlg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lan_online_list);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.txtAddCamera));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchBt = (Button) findViewById(R.id.btnRefresh);
        recyclerView = (RecyclerView) findViewById(R.id.lan_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(LanOnlineBellActivity.this));
        recordAdapter = new RecordAdapter(LanOnlineBellActivity.this, list);
        recyclerView.setAdapter(recordAdapter);

        progressdlg = new ProgressDialog(LanOnlineBellActivity.this);
        progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdlg.setMessage(getString(R.string.searching_tip));

        // The first search starts at once, so the list fills without a tap on refresh.
        searchCamera();
        searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCamera();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // In landscape the toolbar's up listener is set again to the same finish action; the
        // portrait branch does nothing.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }

    }

    /**
     * Holds the trimmed UID and IP strings from one LAN search response; the UID is what done
     * compares and stores.
     */
    private class SearchResult
    {
        public String UID;
        public String IP;

        public SearchResult(String UID, String IP, int port)
        {
            this.UID = UID;
            this.IP = IP;
        }
    }

    /**
     * Runs one LAN search at a time: it does nothing if isSearched is already true, and otherwise
     * starts an AsyncTask whose three steps run on the UI thread, a background thread, then the UI
     * thread.
     */
    private void searchCamera()
    {
        if(!isSearched)
        {
            isSearched = true;
            new AsyncTask<Void, Void, List<SearchResult>>()
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    progressdlg.setMessage(getString(R.string.searching_tip));
                    progressdlg.setCancelable(false);
                    progressdlg.show();
                    // The shown list is cleared here on the UI thread while the search runs.
                    list.clear();
                    recordAdapter.notifyDataSetChanged();
                }

                @Override
                protected List<SearchResult> doInBackground(Void... Void)
                {
                    // The search call blocks this background thread; a null or empty array gives
                    // an empty result list, so the screen ends up with no rows.
                    st_LanSearchInfo2[] arrResp = Camera.SearchLAN();
                    List<SearchResult> found = new ArrayList<SearchResult>();
                    if(arrResp != null && arrResp.length > 0)
                    {
                        for(st_LanSearchInfo2 resp : arrResp)
                        {
                            // String.trim drops leading and trailing characters up to U+0020,
                            // including NUL padding, so the UID shown and later matched in done
                            // has no padding.
                            found.add(new SearchResult(new String(resp.UID).trim(), new String(resp.IP).trim(), resp.port));
                        }
                    }
                    // A new list, so the one the adapter shows is never changed off the UI thread.
                    return found;
                }

                @Override
                protected void onPostExecute(List<SearchResult> list)
                {
                    // The flag is cleared before anything else so the next refresh tap can start a
                    // new search.
                    isSearched = false;
                    progressdlg.dismiss();
                    recordAdapter.setData(list);
                    // The refresh button is made visible after any completed search if it was
                    // hidden.
                    if(searchBt.getVisibility() == View.GONE)
                        searchBt.setVisibility(View.VISIBLE);
                    super.onPostExecute(list);
                }

            }.execute();
        }
    }


    /**
     * Adds the tapped device unless its UID matches a camera already in MainActivity.cameraList.
     */
    private void done(SearchResult sr)
    {
        boolean find = false;
        for(MyCamera camera:MainActivity.cameraList){
            // The match ignores case, so "abc1" and "ABC1" count as the same device and the loop
            // stops at the first hit.
            if(sr.UID.equalsIgnoreCase(camera.getUID())){
                find = true;
                break;
            }
        }

        if(find)
        {
            Utils.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_add_camera_duplicated), getText(R.string.ok));
        }
        else
        {
            int quality = 0;
            int channel = 0;
            DatabaseManager dbManager = new DatabaseManager(this);
            // addDevice returns -1 on failure; the success toast shows only otherwise, but
            // MainActivity is still started below in both cases.
            long ret = dbManager.addDevice("DoorBell", sr.UID, "", "", "admin", "admin", 3, channel);
            if(ret != -1)
                Toast.makeText(LanOnlineBellActivity.this, getText(R.string.tips_add_camera_ok).toString(), Toast.LENGTH_SHORT).show();

            // These extras mirror the fields just saved, with quality and channel both 0, so
            // MainActivity receives the same device data along with REQUEST_CODE_CAMERA_ADD.
            Bundle bundle = new Bundle();
            bundle.putString("dev_nickname", "DoorBell");
            bundle.putString("dev_uid",  sr.UID);
            bundle.putString("dev_name",  "");
            bundle.putString("dev_pwd",  "");
            bundle.putString("view_acc",  "admin");
            bundle.putString("view_pwd",  "admin");
            bundle.putInt("video_quality", quality);
            bundle.putInt("camera_channel", 0);
            bundle.putInt("requestCode", Constant.REQUEST_CODE_CAMERA_ADD);
            Intent it = new Intent();
            it.putExtras(bundle);
            it.setClass(this, MainActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.silde_bottom_out);
            // Finishing here keeps Back from returning to the search list after a device is added.
            finish();
        }
    }

    /**
     * Binds each SearchResult to a row showing its UID and IP; its list is replaced through
     * setData.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private List<SearchResult> mList = null;
        private Context mContext = null;
        private LayoutInflater mInflater = null;
        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private TextView ssid;
            private TextView wifiIP;

            public ItemViewHolder(View view)
            {
                super(view);
            }
        }

        @Override
        public int getItemCount()
        {
            // A null list is treated as empty, giving zero rows.
            return mList != null ? mList.size() : 0;
        }

        public RecordAdapter(Context context, List<SearchResult> list)
        {
            mContext = context;
            mList = list;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Puts the UID in the ssid view and the IP in the wifiIP view, then sets a click listener
         * that passes this row's result to done.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position)
        {
            ((ItemViewHolder)holder).ssid.setText(mList.get(position).UID);
            ((ItemViewHolder)holder).wifiIP.setText(mList.get(position).IP);
            ((ItemViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    SearchResult sr = list.get(position);
                    done(sr);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = mInflater.inflate(R.layout.lan_online_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.ssid = (TextView)view.findViewById(R.id.wifi_SSID);
            holder.wifiIP = (TextView)view.findViewById(R.id.wifi_ip);
            return holder;
        }

        public void setData(List<SearchResult> list)
        {
            // This replaces the activity's list field and the adapter's, then redraws every row.
            LanOnlineBellActivity.this.list = list;
            mList = list;
            notifyDataSetChanged();
        }
    }
}
