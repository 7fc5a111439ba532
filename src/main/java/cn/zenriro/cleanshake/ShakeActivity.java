/*
 * Launch screen that starts MyService when created, ties two checkboxes to boolean preferences
 * under MyService's keys, and opens ReadActivity from the button.
 */
package cn.zenriro.cleanshake;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

//启动界面：开启摇一摇清理服务，设置清理项
public class ShakeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_activity);
		// Started on every onCreate; the checkboxes below only change stored preferences, not the
		// service object itself.
		startService(new Intent(this, MyService.class));

		bindSetting(R.id.cb_clear_cache, MyService.KEY_CLEAR_CACHE);
		bindSetting(R.id.cb_kill_bgprocess, MyService.KEY_KILL_BGPROCESS);

		findViewById(R.id.btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 使用说明
				startActivity(new Intent(ShakeActivity.this, ReadActivity.class));
			}
		});
	}

	// 复选框显示并保存设置，默认开启，与MyService读取时一致
	private void bindSetting(int id, final String key) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The id must name a CheckBox in shake_activity, or the cast fails.
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setChecked(sp.getBoolean(key, true));
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the value is stored before the click handler
				// returns and any later read of the default preferences sees it.
				sp.edit().putBoolean(key, isChecked).commit();
			}
		});
	}
}
