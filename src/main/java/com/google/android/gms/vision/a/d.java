/*
 * Reads a Barcode out of a parcel in three steps. validateObjectHeader gives the position where
 * the payload ends, and the loop reads one id-tagged field per header until that position.
 * ensureAtEnd then checks that reading stopped exactly there, and the collected values go to the
 * Barcode constructor. newArray serves the typed-array half of the Parcelable.Creator contract.
 */
package com.google.android.gms.vision.a;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Rebuilds a Barcode from a parcel of id-tagged fields. The constructor takes ids 2 to 16 in id
 * order, so a new field needs both a case here and an argument in the matching slot.
 */
public final class d implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      // end is an absolute parcel position, not a length, so fields may arrive in any order the
      // writer chose.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      // Every local starts as null or 0, so an id absent from the parcel reaches the constructor
      // that way; a parcel holding only ids 2 and 3 gives a null Point array and null nested
      // values.
      String field3 = null;
      String field4 = null;
      Point[] field6 = null;
      Barcode.Email field7 = null;
      Barcode.Phone field8 = null;
      Barcode.Sms field9 = null;
      Barcode.WiFi field10 = null;
      Barcode.UrlBookmark field11 = null;
      Barcode.GeoPoint field12 = null;
      Barcode.CalendarEvent field13 = null;
      Barcode.ContactInfo field14 = null;
      Barcode.DriverLicense field15 = null;
      byte[] field16 = null;
      int field2 = 0;
      int field5 = 0;

      // each header carries the field id; unknown ids are skipped
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 2:
            field2 = SafeParcelReader.readInt(parcel, header);
            break;
         case 3:
            field3 = SafeParcelReader.createString(parcel, header);
            break;
         case 4:
            field4 = SafeParcelReader.createString(parcel, header);
            break;
         case 5:
            field5 = SafeParcelReader.readInt(parcel, header);
            break;
         case 6:
            // Id 6 is an array of Points, each rebuilt by Point.CREATOR.
            field6 = SafeParcelReader.createTypedArray(parcel, header, Point.CREATOR);
            break;
         case 7:
            // Ids 7 to 15 each rebuild one nested value through the CREATOR of its own type; if an
            // id appears twice, the later read overwrites the earlier one.
            field7 = SafeParcelReader.createParcelable(parcel, header, Barcode.Email.CREATOR);
            break;
         case 8:
            field8 = SafeParcelReader.createParcelable(parcel, header, Barcode.Phone.CREATOR);
            break;
         case 9:
            field9 = SafeParcelReader.createParcelable(parcel, header, Barcode.Sms.CREATOR);
            break;
         case 10:
            field10 = SafeParcelReader.createParcelable(parcel, header, Barcode.WiFi.CREATOR);
            break;
         case 11:
            field11 = SafeParcelReader.createParcelable(parcel, header, Barcode.UrlBookmark.CREATOR);
            break;
         case 12:
            field12 = SafeParcelReader.createParcelable(parcel, header, Barcode.GeoPoint.CREATOR);
            break;
         case 13:
            field13 = SafeParcelReader.createParcelable(parcel, header, Barcode.CalendarEvent.CREATOR);
            break;
         case 14:
            field14 = SafeParcelReader.createParcelable(parcel, header, Barcode.ContactInfo.CREATOR);
            break;
         case 15:
            field15 = SafeParcelReader.createParcelable(parcel, header, Barcode.DriverLicense.CREATOR);
            break;
         case 16:
            field16 = SafeParcelReader.createByteArray(parcel, header);
            break;
         default:
            // The size stored in the header lets the reader jump past a field it has no case for.
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Throws SafeParcelReader.ParseException when the reads stopped anywhere other than end, so
      // a payload that overruns its declared size is rejected instead of returned.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new Barcode(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14, field15, field16);
   }

   @Override
   public final Object[] newArray(int size) {
      // Only allocates; every slot of the returned array is null.
      return new Barcode[size];
   }
}
