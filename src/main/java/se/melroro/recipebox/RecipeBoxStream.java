/*
 * Turns the stored recipe summaries into a filtered, sorted list emitted on an Observable.
 * Subscribing runs attach, which keeps the emitter and starts a load. It also listens for
 * recipe-box changes and active-recipe updates, and each of those starts a new load. Loaded lists
 * and query changes both reach updateRecipes through one single-thread executor, which scores,
 * filters and sorts the list and emits the result. Disposing the subscription runs release. The
 * static helpers split a search text and score or rank summaries, and need no instance.
 */
package se.melroro.recipebox;

import android.content.Context;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import se.melroro.common.backend.RecipeSummary;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.activerecipes.ActiveRecipe;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.StringUtils;

import app.ui.Comparisons;
import app.ui.SupplierTasks;

public class RecipeBoxStream {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.RecipeBoxStream");

    /**
     * One thread runs every setRecipes and applyQuery, so loads and query changes reach
     * updateRecipes one at a time and in submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Synchronizer repository;
    private final ShoppingDatabase storage;
    private final Observable<List<RecipeSummary>> stream;

    /**
     * The subscriber's emitter, stored by attach; updateRecipes sends each result to it.
     */
    private ObservableEmitter view;
    private Disposable subscription;
    private Disposable loadSubscription;

    /**
     * Null until the first load finishes. updateRecipes writes score and randomOrder into these
     * summaries, so each pass overwrites the previous pass's values.
     */
    private List recipes;
    /**
     * Set from the active-recipe cache; while it is null, the ForgottenFavorites filter excludes
     * nothing.
     */
    private List activeRecipes;

    /**
     * Query state: set by the constructor, then only by applyQuery on the executor.
     */
    private String query;
    private SortOrder sorting;
    private long randomSeed;
    private List tags;

    public RecipeBoxStream(String searchText, SortOrder sorting, long randomSeed, List tags,
                           Synchronizer repository,
                           ShoppingDatabase storage,
                           Context context) {
        this.context = context.getApplicationContext();
        this.repository = repository;
        this.storage = storage;
        this.query = searchText;
        this.sorting = sorting;
        this.randomSeed = randomSeed;
        this.tags = new ArrayList(tags);
        // Creating the Observable does no work; each subscription runs attach.
        this.stream = Observable.create(this::attach);
    }

    // Orders by search score, then grade, then cook count, all descending
    public static void sortByScore(List recipes) {
        Collections.sort(recipes, new Comparator<RecipeSummary>() {
            @Override
            public int compare(RecipeSummary left, RecipeSummary right) {
                int d;
                if (left.score != right.score)
                    d = Comparisons.compareFloats(left.score, right.score);
                else if (left.rating != right.rating)
                    d = Comparisons.compareInts(left.rating, right.rating);
                else
                    d = Comparisons.compareInts(left.cookCount, right.cookCount);
                // Negating the ascending result gives the descending order, so a score of 6.0
                // sorts before 3.0.
                return -d;
            }
        });
    }

    // Name matches weigh most, then tags, then the description; tags named by prefix add a fixed bonus
    public static void scoreRecipes(List phrases, List terms, List recipes) {
        // With relevances of 1.0 for the title, 0.5 for the ingredients and 0.5 for one tag that
        // is also a phrase, the total is 3.0 + 0.5 + 1.0 + 4.0 = 8.5.
        for (RecipeSummary recipe : (List<RecipeSummary>) recipes) {
            // Reset first, so scores from an earlier query never add up.
            recipe.score = 0.0F;
            float nameScore = StringUtils.relevance(recipe.title, terms);
            if (nameScore != 0.0F)
                recipe.score += nameScore * 3.0F;
            // The ingredients text is what gets scored here; null or empty text is skipped.
            String description = recipe.ingredients;
            if (description != null && description.length() != 0) {
                float descriptionScore = StringUtils.relevance(recipe.ingredients, terms);
                if (descriptionScore != 0.0F)
                    recipe.score += descriptionScore;
            }
            // recipe.tags must be non-null. A tag equal to a phrase word earns 4 on top of its
            // relevance, so a query holding only a prefixed word still scores the recipes that
            // carry that tag.
            for (int i = 0; i != recipe.tags.size(); i++) {
                String tag = (String) recipe.tags.get(i);
                float tagScore = StringUtils.relevance(tag, terms);
                if (tagScore != 0.0F)
                    recipe.score += tagScore * 2.0F;
                if (phrases.contains(tag))
                    recipe.score += 4.0F;
            }
        }
    }

    // Splits the search text into lower-case terms; quotes group words, and a word following the prefix string goes to phrases
    public static void splitQuery(Context context, CharSequence searchText, List<String> phrases, List<String> terms) {
        String phrase = context.getString(R.string.recipe_box_recipe_name);
        StringBuilder word = new StringBuilder(searchText.length());
        List target = null;
        // True while inside a pair of quotes; whitespace there is kept in the word.
        boolean prevQuote = false;
        // For example, soup "Red lentil" gives the terms [soup, red lentil], as long as neither
        // word contains the prefix string.
        for (int i = 0; i != searchText.length(); i++) {
            char c = Character.toLowerCase(searchText.charAt(i));
            if (c == '"') {
                // A closing quote flushes the quoted word, but an opening quote flushes nothing,
                // so text just before it joins the quoted word: ab"c d" gives "abc d".
                if (prevQuote) {
                    target = flushToken(terms, target, word);
                    prevQuote = false;
                } else
                    prevQuote = true;
            } else if (!prevQuote && Character.isWhitespace(c)) {
                target = flushToken(terms, target, word);
            } else {
                word.append(c);
                // Checked after each character, so the prefix is found only when it starts the
                // word. It is then dropped, and the next non-empty word goes to phrases.
                if (StringUtils.contentEquals(word, phrase)) {
                    word.setLength(0);
                    target = phrases;
                }
            }
        }
        // Flushes the last word, which also ends an unclosed quote.
        flushToken(terms, target, word);
    }

    /**
     * Adds a non-empty word to target if one is set, otherwise to terms, and returns the target to
     * use next. That target is null after a phrase word, so only one word follows a prefix. An
     * empty word changes nothing.
     */
    public static List flushToken(List<String> terms, List target, StringBuilder word) {
        if (word.length() != 0) {
            if (target == null)
                terms.add(word.toString());
            else {
                target.add(word.toString());
                target = null;
            }
            word.setLength(0);
        }
        return target;
    }

    private void updateRecipes() {
        // A query change queued before the first load has no recipes to work on yet; the load
        // runs updateRecipes again with the latest query.
        if (recipes == null) {
            return;
        }
        LOG.debug("Updating recipes for query '%s', sorting %s, random seed %d, tags: %s", query, sorting, randomSeed, StringUtils.join(",", tags));
        List result = new ArrayList();
        // A null or empty query turns off both scoring and the zero-score filter.
        boolean requireScore = (query != null) && query.length() != 0;
        // Seeded, so the same seed over the same loaded list yields the same order each time.
        Random rng = sorting == SortOrder.Random ? new Random(randomSeed) : null;

        List<String> phrases = new ArrayList();
        List<String> queryTerms = new ArrayList();
        splitQuery(context, query == null ? "" : query, phrases, queryTerms);

        if (requireScore)
            scoreRecipes(phrases, queryTerms, recipes);

        // Keys go to every loaded recipe before filtering, so a recipe's key does not depend on
        // which other recipes pass the filters.
        if (rng != null) {
            for (RecipeSummary recipe : (List<RecipeSummary>) recipes)
                recipe.randomOrder = rng.nextInt();
        }

        for (RecipeSummary recipe : (List<RecipeSummary>) recipes) {
            if (requireScore && recipe.score == 0)
                continue;
            // Recipes that match any active recipe by id are left out of this ordering.
            if (sorting == SortOrder.ForgottenFavorites) {
                Collection active = activeRecipes;
                if (active != null && !active.stream().noneMatch(activeRecipe -> isActiveRecipe(recipe, (ActiveRecipe) activeRecipe)))
                    continue;
            }
            // A recipe must carry every selected tag; an empty selection filters nothing.
            if (!tags.isEmpty() && !recipe.tags.containsAll(tags))
                continue;
            result.add(recipe);
        }

        switch (sorting) {
            case None:
                // None ranks by score when there is a query, and otherwise sorts newest first,
                // like Newest.
                if (requireScore)
                    sortByScore(result);
                else {
                    Collections.sort(result, new Comparator<RecipeSummary>() {
                        @Override
                        public int compare(RecipeSummary left, RecipeSummary right) {
                            return -left.createdAt.compareTo(right.createdAt);
                        }
                    });
                }
                break;
            case Newest:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        return -left.createdAt.compareTo(right.createdAt);
                    }
                });
                break;
            case Alphabetical:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        return left.title.compareToIgnoreCase(right.title);
                    }
                });
                break;
            case HighestGrade:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        if (left.rating != right.rating)
                            return -Comparisons.compareInts(left.rating, right.rating);
                        return -Comparisons.compareInts(left.cookCount, right.cookCount);
                    }
                });
                break;
            case EarliestCooked:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        // Never-cooked recipes, with a null lastCookedAt, go last in both cooked
                        // orders.
                        if (left.lastCookedAt == null)
                            return right.lastCookedAt == null ? 0 : 1;
                        else if (right.lastCookedAt == null)
                            return -1;
                        else
                            return left.lastCookedAt.compareTo(right.lastCookedAt);
                    }
                });
                break;
            case LatestCooked:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        if (left.lastCookedAt == null)
                            return right.lastCookedAt == null ? 0 : 1;
                        else if (right.lastCookedAt == null)
                            return -1;
                        else
                            return -left.lastCookedAt.compareTo(right.lastCookedAt);
                    }
                });
                break;
            case LeastCooked:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        // Fewest cooks first; ties go to the higher rating.
                        if (left.cookCount != right.cookCount)
                            return Comparisons.compareInts(left.cookCount, right.cookCount);
                        return -Comparisons.compareInts(left.rating, right.rating);
                    }
                });
                break;
            case MostCooked:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        if (left.cookCount != right.cookCount)
                            return -Comparisons.compareInts(left.cookCount, right.cookCount);
                        return -Comparisons.compareInts(left.rating, right.rating);
                    }
                });
                break;
            case ShortestCookingTime:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        if (left.cookTimeSorting != right.cookTimeSorting)
                            return Comparisons.compareInts(left.cookTimeSorting, right.cookTimeSorting);
                        return -Comparisons.compareInts(left.rating, right.rating);
                    }
                });
                break;
            case Random:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        return Comparisons.compareInts(left.randomOrder, right.randomOrder);
                    }
                });
                break;
            case ForgottenFavorites:
                Collections.sort(result, new Comparator<RecipeSummary>() {
                    @Override
                    public int compare(RecipeSummary left, RecipeSummary right) {
                        return -Comparisons.compareFloats(left.weight, right.weight);
                    }
                });
                break;
            default:
                break;
        }

        LOG.debug("Emitting %d recipes", result.size());
        // Emits a new list on each pass; the summaries in it are shared with recipes.
        view.onNext(result);
    }

    /**
     * Stores the new query state and re-filters the loaded list at once.
     */
    private void applyQuery(String searchText, SortOrder sorting, long randomSeed, List tags) {
        this.query = searchText;
        this.sorting = sorting;
        this.randomSeed = randomSeed;
        this.tags = new ArrayList(tags);
        updateRecipes();
    }

    private static boolean isActiveRecipe(RecipeSummary recipe, ActiveRecipe activeRecipe) {
        return activeRecipe.activeRecipe.recipeId == recipe.recipeId;
    }

    private void setRecipes(List recipes) {
        this.recipes = recipes;
        updateRecipes();
    }

    /**
     * Moves the list onto the executor, so updateRecipes never runs alongside a query change.
     */
    private void onRecipesLoaded(List recipes) {
        LOG.debug("%d recipes loaded", recipes.size());
        loadSubscription = null;
        executor.execute(() -> setRecipes(recipes));
    }

    /**
     * The previously loaded list stays in place and nothing is emitted.
     */
    private void onLoadError(Throwable error) {
        loadSubscription = null;
        LOG.error(error, "Failed to load recipes?!");
    }

    /**
     * Runs when the subscriber disposes: it removes the recipe-box listener and ends the
     * active-recipe subscription.
     */
    private void release() {
        repository.setRecipeBoxListener(null);
        subscription.dispose();
    }

    private void attach(ObservableEmitter s) {
        // Stored before any load starts, so updateRecipes has somewhere to emit.
        this.view = s;
        loadRecipes();
        repository.setRecipeBoxListener(this::onRecipeBoxUpdated);
        // Delivered on the main thread; every emission stores the list and starts a fresh load.
        subscription = repository.getActiveRecipeCache().getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onActiveRecipesUpdated);
        s.setCancellable(this::release);
    }

    private void loadRecipes() {
        LOG.debug("Loading recipes...");
        // Each call starts an independent load whose result goes to onRecipesLoaded or
        // onLoadError.
        loadSubscription = SupplierTasks.fromSupplier(storage::getRecipeSummaries)
                .subscribe(recipes -> onRecipesLoaded((List) recipes), error -> onLoadError((Throwable) error));
    }

    private void onActiveRecipesUpdated(List activeRecipes) {
        LOG.debug("ActiveRecipes updated");
        this.activeRecipes = activeRecipes;
        loadRecipes();
    }

    private void onRecipeBoxUpdated() {
        LOG.debug("RecipeBox updated");
        loadRecipes();
    }

    public void updateQuery(String query, SortOrder sorting, long randomSeed, List tags) {
        // Copied on the caller's thread, so later edits to the caller's list do not reach the
        // queued update.
        List tagsCopy = new ArrayList(tags);
        executor.execute(() -> applyQuery(query, sorting, randomSeed, tagsCopy));
    }

    public Observable<List<RecipeSummary>> getStream() {
        return stream;
    }

    /**
     * Loads again and re-applies the current query to the result.
     */
    public void reload() {
        loadRecipes();
    }
}
