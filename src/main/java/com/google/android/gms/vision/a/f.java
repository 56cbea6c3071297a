package com.google.android.gms.vision.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.a.b_2;

/**
 * Rebuilds an a_2.b_2. Ids 2 to 7 are ints, 8 is a boolean and 9 is a string, passed to the
 * constructor in that id order.
 */
public final class f implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = b_2.b(parcel);
      String field9 = null;
      // Ids missing from the parcel leave 0, false or null.
      int field2 = 0;
      int field3 = 0;
      int field4 = 0;
      int field5 = 0;
      int field6 = 0;
      int field7 = 0;
      boolean field8 = false;

      // each header carries the field id; unknown ids are skipped
      while(parcel.dataPosition() < end) {
         int header = b_2.a(parcel);
         switch(b_2.a(header)) {
         case 2:
            field2 = b_2.d(parcel, header);
            break;
         case 3:
            field3 = b_2.d(parcel, header);
            break;
         case 4:
            field4 = b_2.d(parcel, header);
            break;
         case 5:
            field5 = b_2.d(parcel, header);
            break;
         case 6:
            field6 = b_2.d(parcel, header);
            break;
         case 7:
            field7 = b_2.d(parcel, header);
            break;
         case 8:
            field8 = b_2.c(parcel, header);
            break;
         case 9:
            field9 = b_2.j(parcel, header);
            break;
         default:
            b_2.b(parcel, header);
         }
      }

      b_2.q(parcel, end);
      return new a_2.b_2(field2, field3, field4, field5, field6, field7, field8, field9);
   }

   @Override
   public final Object[] newArray(int size) {
      // Entries start as null.
      return new a_2.b_2[size];
   }
}
