package com.google.android.gms.vision.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Rebuilds a Barcode.CalendarEvent from strings at ids 2 to 6 and two nested values at 7 and 8.
 */
public final class g implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      // Ids missing from the parcel leave null.
      String field2 = null;
      String field3 = null;
      String field4 = null;
      String field5 = null;
      String field6 = null;
      Barcode.CalendarDateTime field7 = null;
      Barcode.CalendarDateTime field8 = null;

      // each header carries the field id; unknown ids are skipped
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 2:
            field2 = SafeParcelReader.createString(parcel, header);
            break;
         case 3:
            field3 = SafeParcelReader.createString(parcel, header);
            break;
         case 4:
            field4 = SafeParcelReader.createString(parcel, header);
            break;
         case 5:
            field5 = SafeParcelReader.createString(parcel, header);
            break;
         case 6:
            field6 = SafeParcelReader.createString(parcel, header);
            break;
         case 7:
            // Ids 7 and 8 are both Barcode.CalendarDateTime and use the same CREATOR. Only their position in the
            // constructor call tells them apart.
            field7 = SafeParcelReader.createParcelable(parcel, header, Barcode.CalendarDateTime.CREATOR);
            break;
         case 8:
            field8 = SafeParcelReader.createParcelable(parcel, header, Barcode.CalendarDateTime.CREATOR);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new Barcode.CalendarEvent(field2, field3, field4, field5, field6, field7, field8);
   }

   @Override
   public final Object[] newArray(int size) {
      return new Barcode.CalendarEvent[size];
   }
}
