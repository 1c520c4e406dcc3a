package com.britevel.sender;

import static com.britevel.sender.Session.join;
import static com.britevel.sender.Session.page;
import static com.britevel.sender.Session.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevel.stubs.ReceiverStandIn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Photos shared to the receiver stand-in, a document page, editing a photo in the gallery.
 * Native graphics: the gallery and the editor decode, draw and encode real JPEG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileShareTest {
    private ReceiverStandIn mReceiver;

    @After
    public void tearDown() throws Exception {
        Session.end();
    }

    /** A real JPEG file of the given size, as a picker would point at. */
    private static File photo(int width, int height) throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A white photo, so the pen's red and the plain background can be told apart.
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The receiver's copy is compared with this file byte for byte, so any JPEG encoding
            // will do.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps Photos or Documents; the picker answers with the files as Android's does for a multiple pick. */
    private static void answerPicker(MainActivity activity, int button, File... files) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = Session.captureRequest(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Every picked file goes in the ClipData; a single pick still carries a one-item clip.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        // The data Uri is the first file, as for a multiple pick.
        Intent result = new Intent().setData(Uri.fromFile(files[0]));
        result.setClipData(clip);
        shadowOf((Activity) activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private static FileShareFragment pick(MainActivity activity, File... files) {
        return pick(activity, R.id.share_photo, files);
    }

    private static FileShareFragment pick(MainActivity activity, int button, File... files) {
        answerPicker(activity, button, files);
        FileShareFragment page = (FileShareFragment) page(activity);
        // The share button is enabled only once the picked files are ready.
        waitFor(() -> button(page, R.id.file_share_page_top_menu, R.id.ptv_right_button).isEnabled());
        return page;
    }

    private static View button(BaseFragment page, int menu, int button) {
        return page.getView().findViewById(menu).findViewById(button);
    }

    private static String title(BaseFragment page) {
        return ((TextView) page.getView().findViewById(R.id.ptv_center_text)).getText().toString();
    }

    private static RecyclerView gallery(FileShareFragment page) {
        return page.getView().findViewById(R.id.file_share_page_recycler_view);
    }

    /** The size of the picture the gallery shows at the position. */
    private static String shownSize(FileShareFragment page, int position) {
        // View holders exist only after the recycler has laid out that position.
        waitFor(() -> gallery(page).findViewHolderForAdapterPosition(position) != null);
        View image = gallery(page).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.file_share_holder_image);
        Drawable drawable = ((ImageView) image).getDrawable();
        // The drawable's intrinsic size equals the decoded picture's size, so it shows which file
        // is displayed.
        return drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    private static String size(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** Whether the pixel is the default pen's red. */
    private static boolean red(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // White fails on green (255) and black fails on red (0).
        return Color.red(pixel) > 160 && Color.green(pixel) < 96;
    }

    /** Opens the editor on the gallery's current photo. */
    private static BaseFragment edit(MainActivity activity, FileShareFragment gallery) {
        // Robolectric's fake MediaStore refuses a MIME type missing from Android's map, which
        // Android's MediaProvider stores as given: the editor saves as image/jpg.
        ShadowMimeTypeMap mimeTypes = shadowOf(MimeTypeMap.getSingleton());
        mimeTypes.clearMappings();
        mimeTypes.addExtensionMimeTypeMapping("jpg", "image/jpg");
        button(gallery, R.id.file_share_page_bottom_menu, R.id.ptv_right_button).performClick();
        waitFor(() -> page(activity) instanceof PhotoEditFragment
                && page(activity).getView().findViewById(R.id.photo_edit_page_paint).getWidth() > 0);
        return page(activity);
    }

    /** A finger moved across the view from one point to another. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten evenly spaced moves, 10 ms apart, e.g. from x 80 to x 20 the fifth move is at x 50.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts at the time of the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void stroke(View paint) {
        // A vertical line down the middle, from y 1 to the height minus one, staying inside the
        // view.
        drag(paint, paint.getWidth() / 2f, 1, paint.getWidth() / 2f, paint.getHeight() - 1);
    }

    /** Saves the edit and waits for the gallery to show again. */
    private static void save(MainActivity activity, BaseFragment editor, FileShareFragment gallery) {
        button(editor, R.id.photo_edit_page_top_menu, R.id.ptv_right_button).performClick();
        // The same fragment instance must come back, not a new gallery.
        waitFor(() -> page(activity) == gallery);
    }

    private static void share(FileShareFragment page) {
        button(page, R.id.file_share_page_top_menu, R.id.ptv_right_button).performClick();
    }

    /** The last page index the receiver got (zoom reports carry a command, index reports none). */
    private static JSONObject lastIndexSent(ReceiverStandIn receiver) {
        JSONObject index = null;
        for (JSONObject message : receiver.getReceived()) {
            // The loop keeps the last match, so the most recent index wins.
            if (message.optString("type").equals("controlStream") && message.optString("cmd").isEmpty()) {
                index = message;
            }
        }
        // Null when no index report has arrived.
        return index;
    }

    @Test
    public void photosAreStoredByReceiverWithSameBytesAndSwipingSendsPage() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        File[] photos = {photo(40, 30), photo(30, 40)};
        FileShareFragment page = pick(activity, photos);
        // The title reads "current / total".
        assertEquals("1 / 2", title(page));

        share(page);
        waitFor(() -> lastIndexSent(mReceiver) != null);
        assertEquals(4, mReceiver.last("startStream").getInt("kind"));
        for (int i = 0; i < photos.length; i++) {
            assertArrayEquals(Files.readAllBytes(photos[i].toPath()),
                    Files.readAllBytes(new File(mReceiver.getStoreDir(), "image_" + i + ".jpg").toPath()));
        }
        // The first photo is shown first.
        assertEquals(0, lastIndexSent(mReceiver).getInt("who"));
        assertEquals(FileShareFragment.STATE_PLAY, page.getState());

        // The swipe comes once the full-screen layout has settled.
        View content = page.getView().findViewById(R.id.file_share_page_content_cl);
        waitFor(() -> content.getTop() == 0);
        RecyclerView recycler = gallery(page);
        // A right-to-left swipe, from 80% to 20% of the width, moves to the next photo.
        drag(recycler, recycler.getWidth() * 0.8f, recycler.getHeight() / 2f, recycler.getWidth() * 0.2f, recycler.getHeight() / 2f);
        waitFor(() -> lastIndexSent(mReceiver).optInt("who") == 1);
        assertEquals("2 / 2", title(page));

        // Stopping sends stopStream and returns the page to the gallery state.
        page.getView().findViewById(R.id.file_share_page_stop).performClick();
        waitFor(() -> mReceiver.last("stopStream") != null);
        assertEquals(FileShareFragment.STATE_GALLERY, page.getState());
    }

    @Test
    public void documentPagesBecomeImagesStoredByReceiver() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        // Two pages of different sizes (in points), the first with its left half black.
        File pdf = File.createTempFile("picked", ".pdf");
        try (PDDocument document = new PDDocument()) {
            // 200 by 100 points; the filled rectangle covers its left half, in the default black.
            PDPage first = new PDPage(new PDRectangle(200, 100));
            document.addPage(first);
            document.addPage(new PDPage(new PDRectangle(100, 150)));
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            document.save(pdf);
        }
        FileShareFragment page = pick(activity, R.id.share_document, pdf);
        assertEquals("1 / 2", title(page));

        // Each page rendered at twice its size in points.
        File[] images = {new File(activity.getCacheDir(), "image_0.jpg"), new File(activity.getCacheDir(), "image_1.jpg")};
        assertEquals("400x200", size(images[0]));
        assertEquals("200x300", size(images[1]));
        Bitmap bitmap = BitmapFactory.decodeFile(images[0].getPath());
        // In the 400x200 image, x 100 lies in the black half and x 300 in the white one.
        assertTrue(Color.red(bitmap.getPixel(100, 100)) < 32 && Color.red(bitmap.getPixel(300, 100)) > 224);

        share(page);
        waitFor(() -> lastIndexSent(mReceiver) != null);
        // The rendered pages in the cache are the files the receiver gets.
        for (File image : images) {
            assertArrayEquals(Files.readAllBytes(image.toPath()),
                    Files.readAllBytes(new File(mReceiver.getStoreDir(), image.getName()).toPath()));
        }
    }

    @Test
    public void editReplacesPhotoInGalleryAndStoresCopyInPictures() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        answerPicker(activity, R.id.share_photo, photo(40, 30));
        FileShareFragment gallery = (FileShareFragment) page(activity);
        // Edit tapped while the photo is still being saved does nothing.
        button(gallery, R.id.file_share_page_bottom_menu, R.id.ptv_right_button).performClick();
        assertEquals(FileShareFragment.STATE_GALLERY, gallery.getState());
        waitFor(() -> button(gallery, R.id.file_share_page_top_menu, R.id.ptv_right_button).isEnabled());

        BaseFragment editor = edit(activity, gallery);
        View paint = editor.getView().findViewById(R.id.photo_edit_page_paint);
        stroke(paint);
        // A stroke makes undo available.
        assertTrue(editor.getView().findViewById(R.id.photo_edit_page_undo).isEnabled());
        save(activity, editor, gallery);
        // The same gallery again, so the picker does not reopen.
        assertNull(Session.captureRequest(activity));

        File edited = new File(activity.getCacheDir(), "image_0.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(edited.getPath());
        // The edit is saved at the paint view's size, not at the photo's 40x30.
        assertEquals(paint.getWidth() + "x" + paint.getHeight(), size(edited));
        // The stroke of the default pen, red, on the white photo.
        assertTrue(red(bitmap, paint.getWidth() / 2, paint.getHeight() / 2));
        // The gallery shows the edited file.
        assertEquals(size(edited), shownSize(gallery, 0));
        try (Cursor pictures = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
             InputStream copy = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(
                     MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.moveToFirst() ? pictures.getLong(0) : -1))) {
            // The copy is filed under Pictures/.
            assertTrue(pictures.getString(1).startsWith("Pictures/"));
            assertArrayEquals(Files.readAllBytes(edited.toPath()), copy.readAllBytes());
        }
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(activity.getString(R.string.toast_photo_saved_message), toast.getText().toString());
    }

    /** A stroke undone before the photo turns comes back turned with it on redo. */
    @Test
    public void redoneStrokeFollowsTurnedPhoto() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        FileShareFragment gallery = pick(activity, photo(40, 30));
        BaseFragment editor = edit(activity, gallery);
        View paint = editor.getView().findViewById(R.id.photo_edit_page_paint);
        stroke(paint);
        editor.getView().findViewById(R.id.photo_edit_page_undo).performClick();
        editor.getView().findViewById(R.id.photo_edit_tool_rotation).performClick();
        // The rotation tool is opened first, then its button turns the photo; idling applies the
        // turn.
        editor.getView().findViewById(R.id.photo_edit_tool_rotation_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.getView().findViewById(R.id.photo_edit_page_redo).performClick();
        save(activity, editor, gallery);

        // The upright stroke turned into a level one across the middle.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(activity.getCacheDir(), "image_0.jpg").getPath());
        // A level stroke: red at a quarter of the width on the middle row, not at mid width a
        // quarter of the way down.
        assertTrue(red(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 2));
        assertFalse(red(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 4));
    }

    @Test
    public void editAfterDeleteKeepsTheEditedPhotoInTheList() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        FileShareFragment gallery = pick(activity, photo(40, 30), photo(30, 40), photo(50, 20));
        // Deleting the current, first photo after confirming leaves two.
        button(gallery, R.id.file_share_page_bottom_menu, R.id.ptv_left_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 / 2", title(gallery));

        BaseFragment editor = edit(activity, gallery);
        stroke(editor.getView().findViewById(R.id.photo_edit_page_paint));
        save(activity, editor, gallery);
        share(gallery);

        waitFor(() -> lastIndexSent(mReceiver) != null);
        // The remaining files keep their original indices; they are not renumbered after the
        // delete.
        assertEquals("[\"image_1.jpg\",\"image_2.jpg\"]", mReceiver.last("files").getJSONArray("names").toString());
        assertArrayEquals(Files.readAllBytes(new File(activity.getCacheDir(), "image_1.jpg").toPath()),
                Files.readAllBytes(new File(mReceiver.getStoreDir(), "image_1.jpg").toPath()));
        // The edit overwrote image_1.jpg, which is now at gallery position 0.
        assertEquals(size(new File(activity.getCacheDir(), "image_1.jpg")), shownSize(gallery, 0));
    }

    @Test
    public void cancelledPickerOrRunningStreamReturnsToSharePage() throws Exception {
        mReceiver = Session.startReceiver(null, Session.ALL_FEATURES);
        MainActivity activity = join(mReceiver, null);
        activity.findViewById(R.id.share_document).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = Session.captureRequest(activity);
        // The document picker asks for PDFs.
        assertEquals("application/pdf", request.intent.getType());
        // Documents show no delete button.
        assertEquals(View.GONE, button(page(activity), R.id.file_share_page_bottom_menu, R.id.ptv_left_button).getVisibility());
        shadowOf((Activity) activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> page(activity) instanceof ShareFragment);

        // A stream already running (started here on the binder) drops the new selection.
        activity.getSenderBinder().startStream(1);
        waitFor(() -> activity.getSenderBinder().getStreamStatus() == SenderService.STREAM_STATUS_STREAMING);
        answerPicker(activity, R.id.share_photo, photo(40, 30));
        waitFor(() -> page(activity) instanceof ShareFragment);
        // The dropped selection writes no photo to the cache and sends the receiver no files
        // message.
        assertFalse(new File(activity.getCacheDir(), "image_0.jpg").exists());
        assertNull(mReceiver.last("files"));
    }
}
