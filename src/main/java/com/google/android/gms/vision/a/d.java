package com.google.android.gms.vision.a;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.a.b_2;

/**
 * Rebuilds an a_2 from a parcel of id-tagged fields. The constructor takes ids 2 to 15 in id
 * order, so a new field needs both a case here and an argument in the matching slot.
 */
public final class d implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = b_2.b(parcel);
      // Ids absent from the parcel keep these defaults: null for the strings, the Point array and
      // the nested objects, and 0 for the two ints.
      String field3 = null;
      String field4 = null;
      Point[] field6 = null;
      a_2.f field7 = null;
      a_2.i field8 = null;
      a_2.j field9 = null;
      a_2.l field10 = null;
      a_2.k field11 = null;
      a_2.g field12 = null;
      a_2.c_2 field13 = null;
      a_2.d field14 = null;
      a_2.e field15 = null;
      int field2 = 0;
      int field5 = 0;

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
            field5 = b_2.d(parcel, header);
            break;
         case 6:
            // Id 6 is an array of Points. Ids 7 to 15 are single nested objects, each built by its
            // own type's CREATOR.
            field6 = b_2.b(parcel, header, Point.CREATOR);
            break;
         case 7:
            field7 = b_2.a(parcel, header, a_2.f.CREATOR);
            break;
         case 8:
            field8 = b_2.a(parcel, header, a_2.i.CREATOR);
            break;
         case 9:
            field9 = b_2.a(parcel, header, a_2.j.CREATOR);
            break;
         case 10:
            field10 = b_2.a(parcel, header, a_2.l.CREATOR);
            break;
         case 11:
            field11 = b_2.a(parcel, header, a_2.k.CREATOR);
            break;
         case 12:
            field12 = b_2.a(parcel, header, a_2.g.CREATOR);
            break;
         case 13:
            field13 = b_2.a(parcel, header, a_2.c_2.CREATOR);
            break;
         case 14:
            field14 = b_2.a(parcel, header, a_2.d.CREATOR);
            break;
         case 15:
            field15 = b_2.a(parcel, header, a_2.e.CREATOR);
            break;
         default:
            b_2.b(parcel, header);
         }
      }

      b_2.q(parcel, end);
      return new a_2(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14, field15);
   }

   @Override
   public final Object[] newArray(int size) {
      // Java fills the new array with nulls, and size 0 gives an empty array.
      return new a_2[size];
   }
}
