/*
 * Builds the ticket QR screen from an Intent carrying the QR text, a title and the event info, and
 * waits for its progress bar to go. It then checks the shown title and info, and decodes the drawn
 * QR image back to text with ZXing.
 */
package com.solrivex.acesse.Main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrivex.acesse.R;
import com.solrivex.acesse.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ticket QR screen, started by Intent with its extras, as the host would. */
@RunWith(RobolectricTestRunner.class)
public class QrTicketInfoActivityTest {

    @Test
    public void showsTheTicketsQrCodeInfoAndTitle() throws Exception {
        Intent intent = new Intent().putExtra("QRSVG", "100200_7_31").putExtra("title", "Example Conference Summit 2027")
                .putExtra("INFPABOUTCONF", "Hall B, 10:00");
        QrTicketInfoActivity qr = Robolectric.buildActivity(QrTicketInfoActivity.class, intent).setup().get();
        AppHost.idleUntil(() -> qr.findViewById(R.id.progressBarQr).getVisibility() == View.GONE);

        // The screen shows a shortened title: from Example Conference Summit 2027 only Summit 2027
        // is shown.
        assertEquals("Summit 2027", ((TextView) qr.findViewById(R.id.name)).getText().toString());
        assertEquals("Hall B, 10:00", ((TextView) qr.findViewById(R.id.tv_info_conf)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        // The bitmap's pixels are copied row by row (stride equal to the width) into an array of
        // width × height ints. That array feeds RGBLuminanceSource and HybridBinarizer so
        // QRCodeReader can decode it, which proves the image encodes the QRSVG extra and is not
        // just any picture.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("100200_7_31", new QRCodeReader().decode(read).getText());
    }
}
