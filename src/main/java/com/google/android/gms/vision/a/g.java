package com.google.android.gms.vision.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.a.b_2;

/**
 * Rebuilds an a_2.c_2 from strings at ids 2 to 6 and two nested values at 7 and 8.
 */
public final class g implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = b_2.b(parcel);
      // Ids missing from the parcel leave null.
      String field2 = null;
      String field3 = null;
      String field4 = null;
      String field5 = null;
      String field6 = null;
      a_2.b_2 field7 = null;
      a_2.b_2 field8 = null;

      // each header carries the field id; unknown ids are skipped
      while(parcel.dataPosition() < end) {
         int header = b_2.a(parcel);
         switch(b_2.a(header)) {
         case 2:
            field2 = b_2.j(parcel, header);
            break;
         case 3:
            field3 = b_2.j(parcel, header);
            break;
         case 4:
            field4 = b_2.j(parcel, header);
            break;
         case 5:
            field5 = b_2.j(parcel, header);
            break;
         case 6:
            field6 = b_2.j(parcel, header);
            break;
         case 7:
            // Ids 7 and 8 are both a_2.b_2 and use the same CREATOR. Only their position in the
            // constructor call tells them apart.
            field7 = b_2.a(parcel, header, a_2.b_2.CREATOR);
            break;
         case 8:
            field8 = b_2.a(parcel, header, a_2.b_2.CREATOR);
            break;
         default:
            b_2.b(parcel, header);
         }
      }

      b_2.q(parcel, end);
      return new a_2.c_2(field2, field3, field4, field5, field6, field7, field8);
   }

   @Override
   public final Object[] newArray(int size) {
      return new a_2.c_2[size];
   }
}
