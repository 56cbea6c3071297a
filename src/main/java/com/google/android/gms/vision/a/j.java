/*
 * Reads a Barcode.Email by looping over id-tagged fields until the end position from
 * validateObjectHeader. ensureAtEnd then checks the stop point, and the four values go to the
 * constructor in id order.
 */
package com.google.android.gms.vision.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Rebuilds a Barcode.Email from an int at id 2 and strings at ids 3 to 5.
 */
public final class j implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      // Missing ids stay null, or 0 for id 2.
      String field3 = null;
      int field2 = 0;
      String field4 = null;
      String field5 = null;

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
            field5 = SafeParcelReader.createString(parcel, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Rejects a parcel whose reads did not finish exactly at end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new Barcode.Email(field2, field3, field4, field5);
   }

   @Override
   public final Object[] newArray(int size) {
      // Allocates a typed array of the given size with every slot null.
      return new Barcode.Email[size];
   }
}
