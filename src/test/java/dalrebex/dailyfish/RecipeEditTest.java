/*
 * Runs the recipe editor end to end under Robolectric, with each test starting from
 * Backend.fresh() and a logged-in customer. The first test picks a photo through the chooser
 * dialog and plays the gallery's answer back to the editor. It then builds the cropper from the
 * exact intent the editor started and hands the cropper's result back. After that it fills the
 * five pages with the shared next button and checks the upload in both the recipe list and a
 * direct server request. The second test puts a plain file where the pictures folder should be, so
 * a camera shot cannot be saved, and checks that nothing further starts.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.connectivity.ConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Uploading a recipe: its five pages, a gallery photo cropped by CropperActivity, and the upload. */
@RunWith(RobolectricTestRunner.class)
public class RecipeEditTest {

    @Before
    public void logIn() throws Exception {
        Backend.fresh();
        Backend.logIn(Backend.EMAIL);
    }

    /**
     * Sets text on a field of the editor's current page. If the id is not in the activity's view
     * tree, findViewById gives null and setText throws.
     */
    private static void type(RecipeEditActivity edit, int id, String text) {
        ((TextView) edit.findViewById(id)).setText(text);
    }

    @Test
    public void aRecipeWithACroppedPhotoIsUploadedAndListed() throws Exception {
        RecipeEditActivity edit = Robolectric.buildActivity(RecipeEditActivity.class).setup().get();

        // The photo: "Gallery" in the chooser, the gallery's answer played here, then the cropper.
        edit.findViewById(R.id.iv_new_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Chooser position 1 is the gallery, so the editor must have started an ACTION_PICK
        // request. The same intent object is passed to receiveResult so the answer is routed to
        // it.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(edit.getCacheDir(), "catch.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is 80 by 60, so a centred square is limited by the shorter side and comes
            // out 60 wide, which the width check below relies on.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Plays the gallery's answer: a file URI to the PNG just written into the cache directory.
        shadowOf(edit).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropperActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is built from the editor's own crop intent, so it receives the same extras;
        // its crop button sets the result that is read next.
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
        cropper.findViewById(R.id.tv_crop).performClick();
        assertEquals(RESULT_OK, shadowOf(cropper).getResultCode());
        String path = shadowOf(cropper).getResultIntent().getStringExtra("result");
        // A centred square, kept in the app's own storage.
        assertTrue(path, path.startsWith(edit.getExternalFilesDir(null).getPath()));
        assertEquals(60, BitmapFactory.decodeFile(path).getWidth());
        // Returns the cropper's result to the editor against the crop request, as the platform
        // would when the cropper closes.
        shadowOf(edit).receiveResult(crop, RESULT_OK, shadowOf(cropper).getResultIntent());

        TextView next = edit.findViewById(R.id.tv_next);
        type(edit, R.id.et_recipe_name, "Squid fry");
        type(edit, R.id.et_description, "Crisp rings of squid.");
        // Each click on next moves one page forward; this one leaves the name and description
        // page.
        next.performClick();
        type(edit, R.id.et_recipe_category, "Fry");
        type(edit, R.id.et_recipe_cooking_time, "10 min");
        next.performClick();
        type(edit, R.id.et_recipe_ingredient, "Squid");
        type(edit, R.id.et_recipe_quantity, "500 g");
        // The ingredient is added as a row with its own button before the page is left.
        edit.findViewById(R.id.tv_add_ingredient).performClick();
        next.performClick();
        type(edit, R.id.et_recipe_direction, "Fry the rings in hot oil.");
        edit.findViewById(R.id.tv_add_direction).performClick();
        next.performClick();
        // The last two clicks pass the directions page and the final page. The editor finishing is
        // the condition that marks the upload as done.
        next.performClick();
        Backend.idleUntil(edit::isFinishing);

        // The recipe list shows it first, and the server holds its picture.
        RecipeListActivity list = Robolectric.buildActivity(RecipeListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_recipe_list);
        // Five items means the seed's four published recipes plus the new one. The child-count
        // check waits for rows to be laid out, so getChildAt(0) is not null.
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 5 && rv.getChildCount() > 0);
        assertEquals("Squid fry", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_recipe_name)).getText().toString());
        // Reads the store's recipes straight from the server. The first entry must be the new
        // recipe, and an image name containing upload- shows the cropped photo reached the server.
        JSONObject recipe = new JSONObject(new ConnectionManager().getJSONFromUrl("store/1/recipes", new HashMap<String, String>(), null))
                .getJSONArray("data").getJSONObject(0);
        assertTrue(recipe.toString(), recipe.getString("image").contains("upload-"));
    }

    @Test
    public void aCameraShotThatCannotBeSavedOpensNoCropper() throws Exception {
        RecipeEditActivity edit = Robolectric.buildActivity(RecipeEditActivity.class).setup().get();
        edit.findViewById(R.id.iv_new_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Chooser position 0 is the camera, which must start an ACTION_IMAGE_CAPTURE request.
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A file stands where the pictures folder should be, so the shot cannot be written.
        File pictures = edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Deleting a directory only succeeds when it is empty; the && requires both the delete and
        // the file creation to succeed, or the test stops here.
        assertTrue(pictures.delete() && pictures.createNewFile());
        // The answer carries only an 8 by 8 bitmap in the data extra, which the editor must write
        // to the pictures folder before cropping.
        shadowOf(edit).receiveResult(camera, RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // No cropper is started because the shot could not be saved.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }
}
