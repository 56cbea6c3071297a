/*
 * Checks that a Barcode written to a Parcel comes back with its fields intact: the format and
 * values, the corner points, the nested email and calendar event, a null phone and the raw bytes.
 */
package com.google.android.gms.vision.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.os.Parcel;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCreatorTest {

    @Test
    public void barcodeComesBackFromItsParcel() {
        Barcode.Email email = new Barcode.Email(Barcode.Email.WORK, "a@b.example", "Hi", "Body");
        Barcode.CalendarEvent event = new Barcode.CalendarEvent("Meet", "Talk", "Room 1", "Org", "Done",
                new Barcode.CalendarDateTime(2020, 1, 2, 3, 4, 5, false, "20200102T030405"), null);
        Point[] corners = {new Point(1, 2), new Point(3, 4)};
        // Of the nested values, only email and calendarEvent are set, so the read must rebuild
        // those two and leave the others, such as phone, null.
        Barcode sent = new Barcode(Barcode.QR_CODE, "1001_5_7", "shown", Barcode.EMAIL, corners, email,
                null, null, null, null, null, event, null, null, new byte[]{1, 2, 3});

        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinding to 0 makes the read start at the first written value instead of past the end
        // of the data.
        parcel.setDataPosition(0);
        Barcode got = (Barcode) new d().createFromParcel(parcel);
        // Recycled right after the read; the assertions below use only the returned object.
        parcel.recycle();

        assertEquals(Barcode.QR_CODE, got.format);
        assertEquals("1001_5_7", got.rawValue);
        assertEquals("shown", got.displayValue);
        assertEquals(Barcode.EMAIL, got.valueFormat);
        assertArrayEquals(corners, got.cornerPoints);
        assertEquals("a@b.example", got.email.address);
        assertEquals("Body", got.email.body);
        assertEquals("Room 1", got.calendarEvent.location);
        assertEquals(2020, got.calendarEvent.start.year);
        assertNull(got.phone);
        assertArrayEquals(new byte[]{1, 2, 3}, got.rawBytes);
    }
}
