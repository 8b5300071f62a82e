/*
 * Lets the user compose a recipe over five pages of a view flipper and submit it to the server.
 * The text fields and the ingredient and direction lists become JSON in generateRecipeJSON, which
 * the submitRecipeData task posts. When the server answers status "200", the chosen recipe image
 * is read from disk, Base64 encoded and sent with the new recipe id through submitRecipeImage,
 * which closes the screen on success. Picking an image runs through a storage permission check, a
 * camera-or-gallery dialog and CropperActivity, and imageSelection decides whether the cropped
 * path lands in recipeImagePath or ingredientImagePath. An unauthorised reply at either upload
 * step logs the user out.
 */
package dalrebex.dailyfish;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.DirectionSimpleRecyclerAdapter;
import dalrebex.dailyfish.adapters.IngredientSimpleRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.Ingredient;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeEditActivity extends AppCompatActivity {

	/**
	 * Holds five pages, index 0 to 4; actionNext checks the current page before calling showNext
	 * and saves from the last one.
	 */
	private ViewFlipper vfContentNewRecipe;
	private ImageView ivImage, ivNewImage;
	private TextInputEditText etRecipeName, etDescription, etRecipeCategory, etRecipeCuisine, etRecipeTypeOfCooking,
			etRecipePreparationTime, etRecipeCookingTime, etRecipeTotalTime, etRecipeIngredient,
			etRecipeQuantity, etRecipeDirection, etRecipeTip;
	private RecyclerView rvIngredientsList, rvDirectionsList;
	private TextView tvAddIngredientImage;
	private ImageView ivIngredientImage;

	IngredientSimpleRecyclerAdapter ingredientSimpleRecyclerAdapter;
	DirectionSimpleRecyclerAdapter directionSimpleRecyclerAdapter;
	LinearLayoutManager linearLayoutManager;

	/**
	 * These lists are handed to the list adapters in onCreate, and generateRecipeJSON and
	 * generateEmailText read them when building output.
	 */
	ArrayList<Ingredient> ingredients = new ArrayList<>();
	ArrayList<String> directions = new ArrayList<>();

	private SessionManager sessionManager;
	private ConnectionManager connectionManager;

	/**
	 * Progress dialog used by showProgress during the image upload; submitRecipeData keeps a
	 * separate dialog of its own.
	 */
	private ProgressDialog pg;

	/**
	 * Both hold the text "null" until a crop result supplies a file path; recipeImagePath is the
	 * file read and uploaded after the recipe is saved.
	 */
	String recipeImagePath = "null", ingredientImagePath = "null";

	/**
	 * Set by actionPickImage before any picker opens and read when the crop result returns: 1
	 * sends the image to the recipe picture and any other value to the ingredient picture; -1
	 * means no pick has started.
	 */
	private int imageSelection = -1;

	/**
	 * Each code must differ from the others so that onActivityResult and
	 * onRequestPermissionsResult route every result to the right branch.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private final int REQUEST_CODE_CROP_IMAGE = 500;
	private final int REQUEST_CODE_SELECT_PICTURE = 501;
	private final int REQUEST_CODE_CAPTURE_PICTURE = 502;
	private final int REQUEST_CODE_CROP_IMAGE_INTENT = 503;

	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipe_edit);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		if ( null != mToolbar ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		connectionManager = new ConnectionManager();
		sessionManager = new SessionManager(RecipeEditActivity.this);

		vfContentNewRecipe = (ViewFlipper) findViewById(R.id.vf_content_new_recipe);
		ivImage = (ImageView) findViewById(R.id.iv_image);
		ivNewImage = (ImageView) findViewById(R.id.iv_new_image);
		etRecipeName = (TextInputEditText) findViewById(R.id.et_recipe_name);
		etDescription = (TextInputEditText) findViewById(R.id.et_description);
		etRecipeCategory = (TextInputEditText) findViewById(R.id.et_recipe_category);
		etRecipeCuisine = (TextInputEditText) findViewById(R.id.et_recipe_cuisine);
		etRecipeTypeOfCooking = (TextInputEditText) findViewById(R.id.et_recipe_type_of_cooking);
		etRecipePreparationTime = (TextInputEditText) findViewById(R.id.et_recipe_preparation_time);
		etRecipeCookingTime = (TextInputEditText) findViewById(R.id.et_recipe_cooking_time);
		etRecipeTotalTime = (TextInputEditText) findViewById(R.id.et_recipe_total_time);
		etRecipeIngredient = (TextInputEditText) findViewById(R.id.et_recipe_ingredient);
		etRecipeQuantity = (TextInputEditText) findViewById(R.id.et_recipe_quantity);
		rvIngredientsList = (RecyclerView) findViewById(R.id.rv_ingredients_list);
		tvAddIngredientImage = (TextView) findViewById(R.id.tv_add_ingredient_image);
		ivIngredientImage = (ImageView) findViewById(R.id.iv_ingredient_image);

		etRecipeDirection = (TextInputEditText) findViewById(R.id.et_recipe_direction);
		rvDirectionsList = (RecyclerView) findViewById(R.id.rv_directions_list);
		etRecipeTip = (TextInputEditText) findViewById(R.id.et_recipe_tip);

		// A LinearLayoutManager can be attached to only one RecyclerView, so a second one is
		// created below for the directions list.
		linearLayoutManager = new LinearLayoutManager(RecipeEditActivity.this);
		rvIngredientsList.setLayoutManager(linearLayoutManager);
		rvIngredientsList.setHasFixedSize(true);

		if ( ingredientSimpleRecyclerAdapter == null ) {
			ingredientSimpleRecyclerAdapter = new IngredientSimpleRecyclerAdapter(RecipeEditActivity.this, ingredients);
		}

		// Tapping an ingredient row removes the item at that position.
		ingredientSimpleRecyclerAdapter.setOnItemClickListener(new IngredientSimpleRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				ingredientSimpleRecyclerAdapter.remove(position);
			}
		});

		rvIngredientsList.setAdapter(ingredientSimpleRecyclerAdapter);

		linearLayoutManager = new LinearLayoutManager(RecipeEditActivity.this);
		rvDirectionsList.setLayoutManager(linearLayoutManager);
		rvDirectionsList.setHasFixedSize(true);

		if ( directionSimpleRecyclerAdapter == null ) {
			directionSimpleRecyclerAdapter = new DirectionSimpleRecyclerAdapter(RecipeEditActivity.this, directions);
		}
		// Tapping a direction row removes that step.
		directionSimpleRecyclerAdapter.setOnItemClickListener(new DirectionSimpleRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				directionSimpleRecyclerAdapter.remove(position);
			}
		});
		rvDirectionsList.setAdapter(directionSimpleRecyclerAdapter);
	}

	/**
	 * Adds the typed step as the next direction, even when it is empty, and clears the field for
	 * the next entry.
	 */
	public void actionAddDirection(View v) {
		directionSimpleRecyclerAdapter.add(etRecipeDirection.getText().toString());
		etRecipeDirection.setText("");
	}

	/**
	 * Pairs the ingredient and quantity fields into one Ingredient, then clears both.
	 */
	public void actionAddIngredients(View v) {
		ingredientSimpleRecyclerAdapter.add(new Ingredient(etRecipeIngredient.getText().toString(), etRecipeQuantity.getText().toString()));
		etRecipeIngredient.setText("");
		etRecipeQuantity.setText("");
	}

	/**
	 * Moves through the five flipper pages. Pages 0 and 1 block until their required fields have
	 * text and mark the first empty one with an error and focus. Pages 2 and 3 always advance, and
	 * page 4 submits. For example, on page 1 with cooking time filled but category empty, category
	 * gets the error and the page stays.
	 */
	public void actionNext(View v) {
		if ( vfContentNewRecipe.getDisplayedChild() == 0 ) {
			// Name is checked before description, so when both are empty only the name shows an
			// error.
			if ( etRecipeName.getText().toString().equalsIgnoreCase("") == false && etRecipeName.getText().toString().equalsIgnoreCase(null) == false ) {
				if ( etDescription.getText().toString().equalsIgnoreCase("") == false && etDescription.getText().toString().equalsIgnoreCase(null) == false ) {
					vfContentNewRecipe.showNext();
				} else {
					etDescription.requestFocus();
					etDescription.setError(getResources().getString(R.string.error_enter_value));
				}
			} else {
				etRecipeName.requestFocus();
				etRecipeName.setError(getResources().getString(R.string.error_enter_value));
			}
		} else if ( vfContentNewRecipe.getDisplayedChild() == 1 ) {
			if ( etRecipeCookingTime.getText().toString().equalsIgnoreCase("") == false && etRecipeCookingTime.getText().toString().equalsIgnoreCase(null) == false ) {
				if ( etRecipeCategory.getText().toString().equalsIgnoreCase("") == false && etRecipeCategory.getText().toString().equalsIgnoreCase(null) == false ) {
					vfContentNewRecipe.showNext();
				} else {
					etRecipeCategory.setError(getResources().getString(R.string.error_enter_value));
					etRecipeCategory.requestFocus();
				}
			} else {
				etRecipeCookingTime.setError(getResources().getString(R.string.error_enter_value));
				etRecipeCookingTime.requestFocus();
			}
		} else if ( vfContentNewRecipe.getDisplayedChild() == 2 ) {
			vfContentNewRecipe.showNext();
		} else if ( vfContentNewRecipe.getDisplayedChild() == 3 ) {
			vfContentNewRecipe.showNext();
		} else if ( vfContentNewRecipe.getDisplayedChild() == 4 ) {
			saveData();
		}
	}

	/**
	 * Starts an image pick for the recipe picture when the tapped view is iv_new_image, and for
	 * the ingredient picture otherwise. On Android versions before 10 it first makes sure the
	 * storage permission is held.
	 */
	public void actionPickImage(View view) {
		if ( view.getId() == R.id.iv_new_image ) {
			imageSelection = 1;
		} else {
			imageSelection = 2;
		}
		int hasReadPS = ContextCompat.checkSelfPermission(RecipeEditActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The pictures are kept in the app's own folder, which needs no permission: from Android 10
		// on the manifest leaves this one out, so it is asked for only before that.
		if ( hasReadPS != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
			// When no rationale is due, as on a first request or after the user chose not to be
			// asked again, an explanation dialog comes first and the request waits for OK.
			if ( !ActivityCompat.shouldShowRequestPermissionRationale(RecipeEditActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showMessageOKCancel(getResources().getString(R.string.request_permission_storage),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(RecipeEditActivity.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										REQUEST_CODE_ASK_PERMISSIONS);
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(RecipeEditActivity.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					REQUEST_CODE_ASK_PERMISSIONS);
			// Returning here leaves the picker to onRequestPermissionsResult, which opens the same
			// dialog once access is granted; imageSelection is already set for it.
			return;
		}

		AlertDialog.Builder build = new AlertDialog.Builder(RecipeEditActivity.this);
		build.setTitle(R.string.select_complete_action);

		ArrayAdapter<String> ad = new ArrayAdapter<String>(RecipeEditActivity.this,
				android.R.layout.select_dialog_singlechoice);
		ad.add(getResources().getString(R.string.camera));
		ad.add(getResources().getString(R.string.gallery));

		build.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}
		);

		// Position 0 is the camera entry and 1 the gallery entry, matching the order they were
		// added to the adapter.
		build.setAdapter(ad, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				dialog.dismiss();
				if ( pos == 0 ) {
					// The camera returns only a small bitmap in the result extras, which
					// onActivityResult saves to a file before cropping.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_CODE_CAPTURE_PICTURE);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
				}
			}
		});
		build.show();
	}

	/**
	 * Runs the recipe upload off the main thread; the image is sent only after the server accepts
	 * the recipe.
	 */
	public void saveData() {
		new submitRecipeData(generateRecipeJSON()).execute();
	}

	/**
	 * Saves the bitmap as a PNG in the app's own pictures folder and returns its absolute path, or null if
	 * writing fails. The millisecond timestamp keeps names unique unless two saves happen in the
	 * same millisecond.
	 */
	public String writeFile(Bitmap bitmap) {
		// App-specific external folder, created on first use if missing.
		String storagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		File dir = new File(storagePath);
		if ( !dir.exists() ) {
			dir.mkdirs();
		}
		String filePath = null;
		try {
			File file = new File(dir, "recipe_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();
			filePath = file.getAbsolutePath();
			System.out.println(filePath);
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		// The bitmap is recycled here, so callers must not draw or reuse it after writeFile
		// returns, even when writing failed.
		bitmap.recycle();
		System.gc();
		return filePath;
	}

	/**
	 * OK runs okListener, while Cancel only closes the dialog and no permission is requested.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(RecipeEditActivity.this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, okListener)
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}

	/**
	 * Continues actionPickImage once the permission prompt is answered: a grant offers the same
	 * camera-or-gallery choice, and a denial does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch ( requestCode ) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// grantResults can be empty when the request is interrupted, so the length is
				// checked before the first entry is read.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					AlertDialog.Builder build = new AlertDialog.Builder(RecipeEditActivity.this);
					build.setTitle(R.string.select_complete_action);

					ArrayAdapter<String> ad = new ArrayAdapter<String>(RecipeEditActivity.this,
							android.R.layout.select_dialog_singlechoice);
					ad.add(getResources().getString(R.string.camera));
					ad.add(getResources().getString(R.string.gallery));

					build.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}
					);

					build.setAdapter(ad, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int pos) {
							dialog.dismiss();
							if ( pos == 0 ) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, REQUEST_CODE_CAPTURE_PICTURE);
							} else {
								Intent intent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
							}
						}
					});
					build.show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Routes picker results: gallery and camera results go to doCrop, and a crop result stores its
	 * file path in the field chosen by imageSelection and shows it with Picasso.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Activity Result", "Request Code : " + requestCode
				+ "Result :" + resultCode);
		// CropperActivity returns the cropped file's path under the "result" extra.
		if ( requestCode == REQUEST_CODE_CROP_IMAGE ) {
			if ( resultCode == Activity.RESULT_OK ) {
				if ( imageSelection == 1 ) {
					recipeImagePath = data.getExtras().getString("result");
					final File imgFile = new File(recipeImagePath);
					// Only an existing file is loaded, so a path to nothing leaves the previous
					// picture on screen while the field still holds the new path.
					if ( imgFile.exists() ) {
						Picasso.with(RecipeEditActivity.this)
								.load(imgFile)
								.into(ivImage);
					}
				} else {
					ingredientImagePath = data.getExtras().getString("result");
					final File imgFile = new File(ingredientImagePath);

					if ( imgFile.exists() ) {
						Picasso.with(RecipeEditActivity.this)
								.load(imgFile)
								.into(ivIngredientImage);
					}
				}
			}
		} else if ( requestCode == REQUEST_CODE_CROP_IMAGE_INTENT ) {
			if ( data != null ) {
				Bitmap bm = data.getExtras().getParcelable("data");
				if ( imageSelection == 1 ) {
					recipeImagePath = writeFile(bm);
					if ( recipeImagePath == null ) return;
					final File imgFile = new File(recipeImagePath);
					if ( imgFile.exists() ) {
						Picasso.with(RecipeEditActivity.this)
								.load(imgFile)
								.into(ivImage);
					}
				} else {
					ingredientImagePath = writeFile(bm);
					if ( ingredientImagePath == null ) return;
					final File imgFile = new File(ingredientImagePath);
					if ( imgFile.exists() ) {
						Picasso.with(RecipeEditActivity.this)
								.load(imgFile)
								.into(ivIngredientImage);
					}
				}

			}
		} else if ( requestCode == REQUEST_CODE_SELECT_PICTURE ) {
			// A gallery pick yields a content Uri that goes straight to the cropper.
			if ( resultCode == Activity.RESULT_OK && data.getData() != null ) {
				// Call the crop
				doCrop(data.getData());
			}
		} else if ( requestCode == REQUEST_CODE_CAPTURE_PICTURE ) {
			// The camera thumbnail is saved first so the cropper gets a file Uri; if saving fails,
			// nothing more happens.
			if ( resultCode == Activity.RESULT_OK && data != null ) {
				Uri uri = null;

				Bitmap bmp = (Bitmap) data.getExtras().get("data");
				String imgPath = writeFile(bmp);
				if ( imgPath == null ) return;
				uri = Uri.fromFile(new File(imgPath));
				doCrop(uri);
			}
		}
	}

	/**
	 * Passes the Uri under "imageUri"; the cropper's answer comes back with
	 * REQUEST_CODE_CROP_IMAGE.
	 */
	private void doCrop(Uri uri) {
		Intent i = new Intent(RecipeEditActivity.this,
				CropperActivity.class);
		i.putExtra("imageUri", uri);
		startActivityForResult(i, REQUEST_CODE_CROP_IMAGE);
	}

	private String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		if ( cursor == null ) {
			return contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int index = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			return cursor.getString(index);
		}
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		if ( uri == null ) {
			Log.d("p uri", String.valueOf(uri));
			return null;
		}
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if ( cursor != null ) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			Log.d("p uri", cursor.getString(column_index));
			Log.d("p uri", cursor.getString(column_index));
			return cursor.getString(column_index);
		} else {
			return uri.getPath();
		}
	}

	/**
	 * Posts the recipe JSON and, when the server accepts it, starts the image upload.
	 * doInBackground reports 0 for a reply, -1 for any other error and -2 for an unauthorised
	 * request. onPostExecute turns these into parsing of the reply, nothing, or a logout.
	 */
	class submitRecipeData extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Shadows the activity's pg, so this dialog is separate from the one showProgress manages.
		 */
		ProgressDialog pg;
		JSONObject recipeJSON;
		int tpage = 0;
		String result;
		int cid;

		public submitRecipeData(JSONObject json) {
			recipeJSON = json;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pg = new ProgressDialog(RecipeEditActivity.this);
			pg.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// The path is built from the session's store id, so store id 7 gives
				// "store/7/recipe/", and the session access code goes with the request.
				result = connectionManager.getJSONFromUrl("store/" + sessionManager.getStoreID() + "/recipe/", recipeJSON, sessionManager.getAccessCode());
			} catch ( UnauthorisedAccessException uae ) {
				return -2;
			} catch ( Exception e ) {
				e.printStackTrace();
				return -1;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer aInt) {
			super.onPostExecute(aInt);
			pg.dismiss();
			// -1 ends after its stack trace was printed, and only 0 with a non-null body reaches
			// the parsing below.
			if ( aInt != -1 ) {
				if ( aInt == -2 ) {
					sessionManager.logoutUser();
				} else {
					if ( result != null ) {

						try {
							JSONObject object = new JSONObject(result);

							JSONObject statusObject = object.getJSONObject("data");

							if ( statusObject.getString("Status").equalsIgnoreCase("200") ) {
								// The whole image file is read in one call into a buffer sized by
								// the file's length.
								File file = new File(recipeImagePath);
								int size = (int) file.length();
								byte[] bytes = new byte[size];
								try {
									BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
									buf.read(bytes, 0, bytes.length);
									buf.close();
								} catch ( FileNotFoundException e ) {
									e.printStackTrace();
								} catch ( IOException e ) {
									e.printStackTrace();
								}

								Log.d("file", Base64.encodeToString(bytes, Base64.CRLF));
								JSONObject fileObject;
								JSONObject recipeImageJSON = new JSONObject();
								// recipe_id comes from "recipeid" in the same "data" object that
								// held the status.
								recipeImageJSON.put("recipe_id", object.getJSONObject("data").getInt("recipeid"));
								fileObject = new JSONObject();
								// Base64 turns every three bytes into four characters, so a
								// 3000-byte PNG becomes 4000 characters, plus the line breaks
								// DEFAULT adds every 76 characters.
								fileObject.put("base64EncodedData", Base64.encodeToString(bytes, Base64.DEFAULT));
								recipeImageJSON.put("filename_content", fileObject);

								submitRecipeImage(recipeImageJSON);
							} else {
								Toast.makeText(RecipeEditActivity.this, "Something Went wrong", Toast.LENGTH_LONG).show();
							}
						} catch ( JSONException e ) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Flattens the form into the request body: text fields as strings, "cuttype" always empty,
	 * ingredients as name/quantity objects and directions as step/order objects. Any exception
	 * yields null rather than a partial object.
	 */
	protected JSONObject generateRecipeJSON() {
		JSONObject json;

		try {
			json = new JSONObject();
			json.put("title", etRecipeName.getText().toString());
			json.put("description", etDescription.getText().toString());
			json.put("category", etRecipeCategory.getText().toString());
			json.put("cuisine", etRecipeCuisine.getText().toString());
			json.put("preparation_time", etRecipePreparationTime.getText().toString());
			json.put("cooking_time", etRecipeCookingTime.getText().toString());
			json.put("total_time", etRecipeTotalTime.getText().toString());
			json.put("type_of_cooking", etRecipeTypeOfCooking.getText().toString());
			json.put("tips", etRecipeTip.getText().toString());
			json.put("cuttype", "");

			JSONArray ingredientsJSONList = new JSONArray();
			JSONObject ingredientJSON;

			for ( int i = 0; i < ingredients.size(); i++ ) {
				ingredientJSON = new JSONObject();

				ingredientJSON.put("name", ingredients.get(i).getIngredient());
				ingredientJSON.put("quantity", ingredients.get(i).getQuantity());

				ingredientsJSONList.put(ingredientJSON);
			}

			JSONArray preparationJSONList = new JSONArray();
			JSONObject preparationJSON;

			for ( int i = 0; i < directions.size(); i++ ) {
				preparationJSON = new JSONObject();

				preparationJSON.put("step", directions.get(i));
				// order is the zero-based list index, so three directions get 0, 1 and 2.
				preparationJSON.put("order", i);

				preparationJSONList.put(preparationJSON);
			}

			json.put("ingredients", ingredientsJSONList);
			json.put("preparation", preparationJSONList);

			return json;

		} catch ( Exception e ) {
			return null;
		}

	}

	/**
	 * Builds a plain-text summary with one labelled line per field and numbers ingredients and
	 * directions from 1, so the first ingredient reads like "1 Salt 2 tsp".
	 */
	protected String generateEmailText() {
		String text = "";

		text += "Recipe Name : " + etRecipeName.getText().toString() + "\n";
		text += "Description : " + etDescription.getText().toString() + "\n";
		text += "Category : " + etRecipeCategory.getText().toString() + "\n";
		text += "Cusine : " + etRecipeCuisine.getText().toString() + "\n";
		text += "Type of Cooking : " + etRecipeTypeOfCooking.getText().toString() + "\n";
		text += "Preparation Time : " + etRecipePreparationTime.getText().toString() + "\n";
		text += "Cooking Time : " + etRecipeCookingTime.getText().toString() + "\n";
		text += "Total Time : " + etRecipeTotalTime.getText().toString() + "\n";

		text += "\n";

		// ingredients
		text += "Ingredients : " + "\n";
		for ( int i = 0; i < ingredients.size(); i++ )
			text += (i + 1) + " " + ingredients.get(i).getIngredient() + " " + ingredients.get(i).getQuantity() + "\n";

		text += "\n";

		// directions
		text += "How to prepare : " + "\n";
		for ( int i = 0; i < directions.size(); i++ ) {
			text += (i + 1) + " " + directions.get(i) + "\n";
		}

		text += "\n";

		text += "Tip : " + etRecipeTip.getText().toString() + "\n";

		return text;
	}

	/**
	 * Opens an email chooser with the summary as body and attaches the recipe image when its file
	 * exists and can be read. If no email app is installed, a toast is shown instead.
	 */
	protected void sendEmail() {
		Log.i("Send email", "");
		String[] TO = { "editor@recipes.example" };
		String[] CC = { "reviewer@recipes.example" };
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_CC, CC);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Fresh Catch] User Recipe : " + etRecipeName.getText().toString());
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n" + generateEmailText() + "\n\n" + "Sent from Fresh Catch on Android");

		File file = new File(recipeImagePath);
		if(file.exists() && file.canRead())
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			Log.i("Finished sending email", "");
		} catch ( ActivityNotFoundException ex ) {
			Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the image JSON to "recipeimage/" with Volley and sends the session access code as the
	 * "token" header. The screen closes only when the reply holds an integer "data"; any other
	 * reply leaves it open. An error response with status 444 logs the user out.
	 */
	private void submitRecipeImage(JSONObject json) {
		showProgress(true);
		JsonObjectRequest postRequest = new JsonObjectRequest( Request.Method.POST, BuildConfig.BASE_URL + "recipeimage/", json, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				showProgress(false);
				try {
					response.getInt("data");
					finish();
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showProgress(false);
				if(error.networkResponse != null && error.networkResponse.statusCode == 444)
					sessionManager.logoutUser();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();

				headers.put("Content-Type", "application/json");
				headers.put("token", sessionManager.getAccessCode());

				return headers;
			}

		};

		// With Volley's defaults of one retry and a backoff multiplier of 1, a 10000 ms timeout
		// allows one retry lasting up to 20000 ms.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(
				BuildConfig.NETWORK_TIMEOUT,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Volley delivers the callbacks on the main thread, so they can call showProgress and
		// finish directly.
		DailyFishSingleton.getInstance(this).addToRequestQueue(postRequest);
	}
	private void submitImageUpload(JSONObject json)
	{
		showProgress(true);
		JsonObjectRequest postRequest = new JsonObjectRequest( Request.Method.POST, BuildConfig.BASE_URL + "imageupload/", json, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				showProgress(false);
				try {
					response.getInt("data");
					finish();
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showProgress(false);
				if(error.networkResponse != null && error.networkResponse.statusCode == 444)
					sessionManager.logoutUser();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();

				headers.put("Content-Type", "application/json");
				headers.put("token", sessionManager.getAccessCode());

				return headers;
			}

		};

		postRequest.setRetryPolicy(new DefaultRetryPolicy(
				BuildConfig.NETWORK_TIMEOUT,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		DailyFishSingleton.getInstance(this).addToRequestQueue(postRequest);
	}


	/**
	 * Creates the dialog on the first show and reuses it afterwards; hiding expects an earlier
	 * show to have created it.
	 */
	private void showProgress(boolean show)
	{
		if(show)
		{
			if(pg == null)
				pg = new ProgressDialog(RecipeEditActivity.this);
			pg.show();
		}
		else
		{
			pg.dismiss();
		}
	}

}
