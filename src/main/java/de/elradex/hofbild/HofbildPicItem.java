/*
 * Holds one picture entry path, its timestamp in seconds, and an optionally loaded bitmap with its
 * comment. The timestamp comes from a Calendar or is parsed from the first 14 characters of the
 * entry's file name as a UTC date and time.
 */
package de.elradex.hofbild;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HofbildPicItem {
	private long datum = -1;
	private Bitmap bm = null;
	private String entry = null;
	private String comment = null;

	public HofbildPicItem(String _entry) {
		entry = _entry;
		datum = compCalFromEntry(entry);
	}

	public HofbildPicItem(String _entry, Calendar _datum) {
		entry = _entry;
		datum = _datum.getTimeInMillis() / 1000;
	}

	public String getEntry() {
		return entry;
	}

	public long getDatum() {
		return datum;
	}

	public Bitmap getBitmap() {
		return bm;
	}

	public String getComment() {
		return comment;
	}

	public void setBitmap(Bitmap _bm, String _comment) {
		bm = _bm;
		comment = _comment;
	}

	public void releaseBitmap() {
		// After recycle the bitmap must not be drawn, so the reference is dropped too.
		if (bm != null)
			bm.recycle();
		bm = null;
	}

	public String getBasename() {
		// Without a '/', lastIndexOf gives -1 and pos becomes 0, so the whole entry is the
		// basename.
		int pos = entry.lastIndexOf('/') + 1;
		String base = entry.substring(pos < 0 ? 0 : pos);
		return base;
	}

	// basename starts with yyyyMMddHHmmss in UTC
	private long compCalFromEntry(String entry) {
		// Reads the entry field through getBasename, not the parameter, so the field must be set
		// first. E.g. "20140315083000.jpg" gives 2014-03-15 08:30:00 UTC; a shorter name throws.
		String base = getBasename();
		int year = Integer.valueOf(base.substring(0, 4));
		// Calendar months are zero-based.
		int mon = Integer.valueOf(base.substring(4, 6)) - 1;
		int day = Integer.valueOf(base.substring(6, 8));
		int hour = Integer.valueOf(base.substring(8, 10));
		int min = Integer.valueOf(base.substring(10, 12));
		int sec = Integer.valueOf(base.substring(12, 14));

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
		// set(year, ..., sec) leaves milliseconds untouched, so they are cleared separately.
		utc.set(Calendar.MILLISECOND, 0);
		utc.set(year, mon, day, hour, min, sec);
		return utc.getTimeInMillis() / 1000;
	}

}
