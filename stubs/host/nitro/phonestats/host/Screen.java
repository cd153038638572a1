/*
 * Stands in for a person looking at the phone's screen: reads the text a view tree shows and
 * takes a picture of an activity's window (a PNG; Robolectric draws it in its native graphics
 * mode, @GraphicsMode(NATIVE)).
 */
package nitro.phonestats.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

public final class Screen {

	private Screen() {
	}

	/**
	 * The non-empty texts of the visible TextViews under root (buttons included), in drawing
	 * order, one a line; each row of a list (an AdapterView) is one line "- a | b | c".
	 */
	public static List<String> text(View root) {
		List<String> lines = new ArrayList<String>();
		collect(root, lines);
		return lines;
	}

	private static void collect(View v, List<String> lines) {
		// Only the visibility flag is checked, so text that is scrolled out of view, clipped or
		// covered by another view is still read, though no one looking would see it.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().trim();
			if (text.length() > 0) {
				lines.add(text);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group instanceof AdapterView) {
					List<String> row = new ArrayList<String>();
					collect(group.getChildAt(i), row);
					if (!row.isEmpty()) {
						lines.add("- " + String.join(" | ", row));
					}
				} else {
					collect(group.getChildAt(i), lines);
				}
			}
		}
	}

	/** Draws the activity's window as it is now into a bitmap. */
	public static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			throw new IllegalStateException("the window has no size yet (not laid out)");
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Writes a PNG of the activity's window to the file. */
	public static void png(Activity activity, File file) throws IOException {
		Bitmap bitmap = draw(activity);
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
