/*
 * Shows a bundled text resource, decoded as GB2312, in a scrollable full-screen TextView; the back
 * button closes the activity.
 */
package cn.zenriro.cleanshake;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

//阅读实现类
public class ReadActivity extends Activity {

	private TextView readTv = null;

	private Button btnBack;

	String readText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main_read);

		View readView = super.findViewById(R.id.read);

		btnBack = (Button) super.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListenerImpl());

		readTv = (TextView) readView.findViewById(R.id.read_tv);
		Resources r = this.getResources();
		// The text is stored as a raw resource under a drawable id, and openRawResource returns
		// its bytes unprocessed.
		InputStream is = r.openRawResource(R.drawable.txt4);
		try {
			// The buffer is sized from available() and filled by one read call.
			int len = is.available();
			byte[] buffer = new byte[len];
			is.read(buffer);
			readText = EncodingUtils.getString(buffer, "GB2312");
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If reading failed, readText is still empty and the view shows nothing.
		readTv.setText(readText);
		// The movement method makes the TextView itself scroll, without a ScrollView.
		readTv.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	public class OnClickListenerImpl implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Only btnBack gets this listener, so other ids fall through and are ignored.
			switch (v.getId()) {
			case R.id.btn_back:
				// 返回
				finish();
				break;
			}
		}
	}
}
