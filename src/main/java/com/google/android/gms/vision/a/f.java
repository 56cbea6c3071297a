/*
 * Reads a Barcode.CalendarDateTime with the same header loop as the other creators. Reading stops
 * at the end position given by validateObjectHeader, and ensureAtEnd confirms the stop point
 * before the eight values go to the constructor.
 */
package com.google.android.gms.vision.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Rebuilds a Barcode.CalendarDateTime. Ids 2 to 7 are ints, 8 is a boolean and 9 is a string, passed to the
 * constructor in that id order.
 */
public final class f implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      // Absent ids keep these defaults, so a parcel without id 8 gives false and one without id 9
      // gives a null string.
      String field9 = null;
      int field2 = 0;
      int field3 = 0;
      int field4 = 0;
      int field5 = 0;
      int field6 = 0;
      int field7 = 0;
      boolean field8 = false;

      // each header carries the field id; unknown ids are skipped
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 2:
            field2 = SafeParcelReader.readInt(parcel, header);
            break;
         case 3:
            field3 = SafeParcelReader.readInt(parcel, header);
            break;
         case 4:
            field4 = SafeParcelReader.readInt(parcel, header);
            break;
         case 5:
            field5 = SafeParcelReader.readInt(parcel, header);
            break;
         case 6:
            field6 = SafeParcelReader.readInt(parcel, header);
            break;
         case 7:
            field7 = SafeParcelReader.readInt(parcel, header);
            break;
         case 8:
            // readBoolean reads the stored value as an int and treats any nonzero value as true.
            field8 = SafeParcelReader.readBoolean(parcel, header);
            break;
         case 9:
            field9 = SafeParcelReader.createString(parcel, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Rejects the parcel if the reads overran end or stopped short of it.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new Barcode.CalendarDateTime(field2, field3, field4, field5, field6, field7, field8, field9);
   }

   @Override
   public final Object[] newArray(int size) {
      // Returns an array of the requested size with every slot null.
      return new Barcode.CalendarDateTime[size];
   }
}
