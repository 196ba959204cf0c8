package com.calterel.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.db.DatabaseManager;
import com.calterel.doorbell.utils.Utils;

/**
 * Adds a doorbell by UID, name and password ("isEdit" false), or edits the name and password of
 * the doorbell in the extras ("isEdit" true, answered with RESULT_OK).
 */
public class AddBellActivity extends AppCompatActivity {
	private boolean isEdit;
	private EditText uidEdit;
	private EditText nameEdit;
	private EditText pwdEdit;
	private String viewAccount = "admin";
	private int channel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bell);
		Bundle extras = getIntent().getExtras();
		isEdit = extras != null && extras.getBoolean("isEdit");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(isEdit ? R.string.edit : R.string.txtAddCamera));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		uidEdit = (EditText) findViewById(R.id.uid_edit);
		nameEdit = (EditText) findViewById(R.id.name_edit);
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);
		if (isEdit) {
			uidEdit.setText(extras.getString("dev_uid"));
			uidEdit.setEnabled(false);
			nameEdit.setText(extras.getString("dev_nickname"));
			pwdEdit.setText(extras.getString("view_pwd"));
			viewAccount = extras.getString("view_acc");
			channel = extras.getInt("camera_channel");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String uid = uidEdit.getText().toString().trim();
		String name = nameEdit.getText().toString().trim();
		String pwd = pwdEdit.getText().toString();
		if (uid.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.param_not_null), Toast.LENGTH_SHORT).show();
			return true;
		}
		// As in the LAN search, a UID already in the list is refused with a warning.
		for (MyCamera camera : MainActivity.cameraList) {
			if (!isEdit && uid.equalsIgnoreCase(camera.getUID())) {
				Utils.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_add_camera_duplicated), getText(R.string.ok));
				return true;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("dev_nickname", name);
		bundle.putString("dev_uid", uid);
		bundle.putString("view_acc", viewAccount);
		bundle.putString("view_pwd", pwd);
		bundle.putInt("camera_channel", channel);
		DatabaseManager manager = new DatabaseManager(this);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		if (isEdit) {
			manager.updateDeviceInfoByUID(uid, name, viewAccount, pwd);
			setResult(RESULT_OK, intent);
		} else {
			manager.addDevice(name, uid, "", "", viewAccount, pwd, 3, channel);
			intent.putExtra("requestCode", Constant.REQUEST_CODE_CAMERA_ADD);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
		return true;
	}
}
