package com.calterel.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * Chooses how a doorbell is added: by a LAN search or by entering its UID.
 */
public class AddDeviceWayActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_way);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.txtAddCamera));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.lan_search).setOnClickListener(this);
		findViewById(R.id.manual_add).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, v.getId() == R.id.lan_search ? LanOnlineBellActivity.class : AddBellActivity.class);
		intent.putExtra("isEdit", false);
		startActivity(intent);
		finish();
	}
}
