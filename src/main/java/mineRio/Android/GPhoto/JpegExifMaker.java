/*
 * Serializes whichever of orientation and GPS position has been set into one EXIF APP1 body,
 * written big-endian from scratch on every change. The constructor and each Add call run Rebuild,
 * so mData always matches the latest state and calls may come in any order. Rebuild lays out a
 * TIFF header, then IFD0 with zero to two entries, then, if a position is set, the GPS IFD and its
 * six rationals. Offsets are computed from the entry counts before anything is written, so the
 * layout has no back-patching.
 */
package mineRio.Android.GPhoto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds an EXIF APP1 payload ("Exif\0\0" and a big-endian TIFF block) holding the orientation
 * and GPS position. mData is never null: it is rebuilt after every Add call, and with no Add call
 * it holds an empty IFD0. The caller writes it after SOI as FF E1, length, mData.
 */
public class JpegExifMaker {
	public byte[] mData;

	/**
	 * TIFF field type codes written into each entry's type slot. A RATIONAL is two 32-bit values,
	 * numerator then denominator, so three of them take 24 bytes.
	 */
	private static final int TYPE_BYTE = 1;
	private static final int TYPE_ASCII = 2;
	private static final int TYPE_SHORT = 3;
	private static final int TYPE_LONG = 4;
	private static final int TYPE_RATIONAL = 5;
	// Seconds are stored in thousandths, about 3e-7 degrees.
	private static final int SEC_DENOM = 1000;

	/**
	 * These flags decide which IFD0 entries exist. Both start false, so a fresh instance produces
	 * an IFD0 with a count of 0.
	 */
	private boolean mHasDirect;
	private int mDirect;
	private boolean mHasGps;
	private double mLatitude;
	private double mLongitude;

	public JpegExifMaker() {
		Rebuild();
	}

	/**
	 * Sets the EXIF orientation (1 to 8; 6 means rotate 90 degrees clockwise to view).
	 */
	public void AddDirect(int orientation) {
		mHasDirect = true;
		mDirect = orientation;
		Rebuild();
	}

	/**
	 * Sets the position in decimal degrees. Negative latitude is south, negative longitude west.
	 */
	public void AddGpsInfo(double latitude, double longitude) {
		mHasGps = true;
		mLatitude = latitude;
		mLongitude = longitude;
		Rebuild();
	}

	/**
	 * Writes into a fresh buffer each time and only replaces mData at the end, so a failed pass
	 * leaves the previous payload in place.
	 */
	private void Rebuild() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.write(new byte[] { 'E', 'x', 'i', 'f', 0, 0 });
			// TIFF header; all offsets below are from its first byte.
			out.writeBytes("MM");
			// 0x002A is the TIFF marker, and 8 points IFD0 right after this 8-byte header.
			out.writeShort(0x002A);
			out.writeInt(8);

			int ifd0Count = (mHasDirect ? 1 : 0) + (mHasGps ? 1 : 0);
			// Header 8 + count 2 + 12 per entry + 4 for the next-IFD link. With both entries this
			// is 8 + 2 + 24 + 4 = 38, exactly where the GPS IFD starts.
			int gpsIfdOffset = 8 + 2 + 12 * ifd0Count + 4;
			out.writeShort(ifd0Count);
			if (mHasDirect) {
				// A one-SHORT value sits left-justified in the 4-byte field. In big-endian that is
				// the upper half, hence the shift by 16.
				WriteEntry(out, 0x0112, TYPE_SHORT, 1, mDirect << 16);
			}
			if (mHasGps) {
				WriteEntry(out, 0x8825, TYPE_LONG, 1, gpsIfdOffset);
			}
			// A next-IFD offset of 0 ends the chain after IFD0.
			out.writeInt(0);

			if (mHasGps) {
				int gpsCount = 5;
				// The rationals follow the GPS IFD. Example with both entries: 38 + 2 + 60 + 4 =
				// 104 for latitude, then 104 + 24 = 128 for longitude.
				int latOffset = gpsIfdOffset + 2 + 12 * gpsCount + 4;
				int lonOffset = latOffset + 24;
				out.writeShort(gpsCount);
				// Four inline bytes 2, 2, 0, 0 fill the version entry.
				WriteEntry(out, 0x0000, TYPE_BYTE, 4, 0x02020000);
				// Count 2 covers the letter and its NUL. Shifting by 24 puts the letter in the
				// first byte, and the rest stays 0.
				WriteEntry(out, 0x0001, TYPE_ASCII, 2, (mLatitude < 0 ? 'S' : 'N') << 24);
				WriteEntry(out, 0x0002, TYPE_RATIONAL, 3, latOffset);
				WriteEntry(out, 0x0003, TYPE_ASCII, 2, (mLongitude < 0 ? 'W' : 'E') << 24);
				WriteEntry(out, 0x0004, TYPE_RATIONAL, 3, lonOffset);
				out.writeInt(0);
				// Latitude must be written before longitude to match latOffset and lonOffset.
				WriteDegrees(out, mLatitude);
				WriteDegrees(out, mLongitude);
			}
			out.flush();
			mData = bos.toByteArray();
		} catch (IOException e) {
			// A ByteArrayOutputStream does not throw; keep whatever was built before.
			if (mData == null) {
				mData = new byte[0];
			}
		}
	}

	/**
	 * aValue is the 4-byte value field: inline data left-justified, or an offset.
	 */
	private void WriteEntry(DataOutputStream out, int aTag, int aType, int aCount, int aValue) throws IOException {
		out.writeShort(aTag);
		out.writeShort(aType);
		out.writeInt(aCount);
		out.writeInt(aValue);
	}

	/**
	 * Writes |aDegrees| as three rationals: degrees/1, minutes/1, seconds/SEC_DENOM.
	 */
	private void WriteDegrees(DataOutputStream out, double aDegrees) throws IOException {
		// Rounds once on the whole count of thousandths, so no rounding can carry into 60 seconds.
		// Example 31.23: total 112428000, deg 31, remainder 828000, min 13, remainder 48000,
		// giving 48000/1000 = 48 seconds.
		long total = Math.round(Math.abs(aDegrees) * 3600.0 * SEC_DENOM);
		long deg = total / (3600L * SEC_DENOM);
		total -= deg * 3600L * SEC_DENOM;
		long min = total / (60L * SEC_DENOM);
		total -= min * 60L * SEC_DENOM;
		out.writeInt((int) deg);
		out.writeInt(1);
		out.writeInt((int) min);
		out.writeInt(1);
		out.writeInt((int) total);
		out.writeInt(SEC_DENOM);
	}
}
