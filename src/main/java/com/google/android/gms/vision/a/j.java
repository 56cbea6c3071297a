package com.google.android.gms.vision.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.a.b_2;

/**
 * Rebuilds an a_2.f from an int at id 2 and strings at ids 3 to 5.
 */
public final class j implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = b_2.b(parcel);
      // Declarations are out of id order, but the constructor call follows it. A missing id leaves
      // 0 or null.
      String field3 = null;
      int field2 = 0;
      String field4 = null;
      String field5 = null;

      // each header carries the field id; unknown ids are skipped
      while(parcel.dataPosition() < end) {
         int header = b_2.a(parcel);
         switch(b_2.a(header)) {
         case 2:
            field2 = b_2.d(parcel, header);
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
         default:
            b_2.b(parcel, header);
         }
      }

      b_2.q(parcel, end);
      return new a_2.f(field2, field3, field4, field5);
   }

   @Override
   public final Object[] newArray(int size) {
      return new a_2.f[size];
   }
}
