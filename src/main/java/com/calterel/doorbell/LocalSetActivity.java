/*
 * Shows one checkbox that reads and writes the boolean "local_set" in the private "local_set"
 * preferences file. When no value is stored it defaults to checked, and each toggle is saved at
 * once. The toolbar up button and Back both close the screen, and the lifecycle callbacks only
 * write log lines.
 */
package com.calterel.doorbell;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calterel.doorbell.utils.MyLog;

public class LocalSetActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private final String TAG = "AddBellActivity";
    private CheckBox localSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_set);

        MyLog.i(TAG, "onCreate___________________________________________");
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.local_set));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Declared final so the anonymous checkbox listener below can use it to write changes.
        final SharedPreferences local = getSharedPreferences("local_set", MODE_PRIVATE);
        localSet = (CheckBox)findViewById(R.id.local_set);
        // With no stored value the default is true, so the first visit shows the box checked.
        boolean local_set = local.getBoolean("local_set", true);
        // The saved state is applied before the listener is attached, so setting it here writes
        // nothing back.
        localSet.setChecked(local_set);
        localSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = local.edit();
                editor.putBoolean("local_set", isChecked);
                // commit writes to storage synchronously before returning, so the value is saved
                // by the time the callback ends.
                editor.commit();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                LocalSetActivity.this.finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // In landscape the up listener is set again to the same finish action; the portrait branch
        // does nothing.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    LocalSetActivity.this.finish();
                }
            });
        }
        else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }

    }

    /**
     * This and the following lifecycle overrides only call through to the superclass and log the
     * event under TAG.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        MyLog.i(TAG, "onStart___________________________________________");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        MyLog.i(TAG, "onRestart___________________________________________");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MyLog.i(TAG, "onResume___________________________________________");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MyLog.i(TAG,"onPause___________________________________________");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        MyLog.i(TAG,"onStop___________________________________________");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MyLog.i(TAG, "onDestroy___________________________________________");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
}
