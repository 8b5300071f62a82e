/*
 * Shows a recipe's ingredient photo and ingredient list for a recipe passed in as a Parcelable
 * argument. onViewCreated wires a vertical list to an IngredientSimpleRecyclerAdapter built from
 * the recipe's ingredients, and loads the photo with Picasso. The adapter is kept in a field and
 * created only once, so a recreated view reuses it.
 */
package dalrebex.dailyfish;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.IngredientSimpleRecyclerAdapter;
import dalrebex.dailyfish.models.Recipe;

import com.squareup.picasso.Picasso;

/**
 * {@link RecipeIngredientsFragment} A simple {@link Fragment} subclass,
 * get the recipe object as the instance argument.
 * Use the {@link RecipeIngredientsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecipeIngredientsFragment extends Fragment {

    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_RECIPE = "recipe";

    private Recipe recipe;
    private ImageView ivIngredientImage;
    private RecyclerView rvIngredientsList;

    LinearLayoutManager linearLayoutManager;
    IngredientSimpleRecyclerAdapter ingredientSimpleRecyclerAdapter;

    public RecipeIngredientsFragment() { }

    /**
     * Factory method to create instance of this fragment
     * @return A new instance of fragment RecipeIngredientsFragment.
     */
    public static RecipeIngredientsFragment newInstance(Recipe recipe) {
        RecipeIngredientsFragment fragment = new RecipeIngredientsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RECIPE, recipe);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the recipe stays null, and onViewCreated would fail when it reads
            // the ingredients.
            recipe = getArguments().getParcelable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recipe_ingredients, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivIngredientImage = view.findViewById(R.id.iv_ingredient_image);

        rvIngredientsList = view.findViewById(R.id.rv_ingredients_list);


        linearLayoutManager = new LinearLayoutManager(getActivity());

        rvIngredientsList.setLayoutManager(linearLayoutManager);
        // Fixed size lets the RecyclerView skip re-measuring itself when item contents change.
        rvIngredientsList.setHasFixedSize(true);

        // Built only on the first view creation. Later views reuse the same adapter and ingredient
        // list instead of rebuilding them.
        if (ingredientSimpleRecyclerAdapter == null) {
            ingredientSimpleRecyclerAdapter = new IngredientSimpleRecyclerAdapter(getActivity(), recipe.getIngredient());
        }
        try {
            // RGB_565 stores two bytes per pixel and drops transparency. The product placeholder
            // shows while loading and stays if loading fails. Exceptions thrown while setting up
            // the request are logged, leaving the image view as inflated.
            Picasso.with(getActivity())
                    .load(recipe.getIngredientImage())
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(ivIngredientImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        rvIngredientsList.setAdapter(ingredientSimpleRecyclerAdapter);
        // Called after the adapter is attached, and on every view creation, to turn the adapter's
        // delete control off for this list.
        ingredientSimpleRecyclerAdapter.setDeleteButtonEnabled(false);

    }
}
