package app.recipeview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import planning.RecipeCookedFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import com.alexvasilkov.gestures.transition.GestureTransitions;
import com.alexvasilkov.gestures.transition.ViewsTransitionAnimator;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Wrappers;

import app.binding.GestureViewerBinding;
import app.binding.ProductDetailBinding;

import app.dialogs.ConfirmCallback;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.DialogRequest;
import app.dialogs.ProgressDialogFragment;

import app.help.HelpDialogs;

import app.itemedit.EditItemContract;
import app.itemedit.EditItemRequest;
import app.itemedit.EditItemResult;

import app.ui.ActivityHelper;
import app.ui.BackPressHandler;
import app.ui.BackgroundAction;
import app.ui.BaseActivity;
import app.ui.DialogConfig;
import app.ui.FunctionTaskProgressDialogFragment;
import app.ui.PopupMenus;
import app.ui.RangeFormat;
import app.ui.ServerTask;
import app.ui.SnackbarHelper;
import app.ui.ServerAction;
import app.ui.ThrottledClickListener;

import format.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import premium.billing.BillingHelper;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.ads.InterstitialAdsLoader;
import se.melroro.billing.PremiumActivity;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.activerecipes.ActiveRecipe;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.misc.ZoomableScrollView;
import se.melroro.recipeedit.RecipeEditActivity;
import se.melroro.recipeplanning.AddEditPlanningActivity;
import se.melroro.recipeview.RecipeViewActivity;

/**
 * Receives zoom callbacks from the content's ZoomableScrollView and handles back presses so an
 * expanded header image closes before the screen does.
 */
public class RecipeViewFragment extends Fragment implements ZoomableScrollView.ZoomListener, BackPressHandler {
	private static final Logging.Logger LOG = new Logging.Logger("Grocerly.RecipeViewFragment");

	/**
	 * App bar height, measured on the first onHeaderSlide call after onCreateView resets it to 0;
	 * the app bar and content are shifted by this amount.
	 */
	private int titleHeight;
	/**
	 * Content container height before the image viewer opens; 0 means not yet measured, and
	 * onHeaderSlide measures both heights when it sees 0.
	 */
	private int imageHeight;
	/**
	 * True while the full-screen image viewer is open or opening; loadHeaderImage sets it, and
	 * collapseHeader, onBackPressed or the end of the reverse animation clear it.
	 */
	private boolean imageExpanded;
	/**
	 * Created in onCreateView and used only to delay saving the zoom factor.
	 */
	private Handler handler;
	/**
	 * The three dialog requests are created in onCreate once the recipe is found; background
	 * actions and confirm dialogs show their progress and prompts through them.
	 */
	private DialogRequest recalculatingDialog;
	private DialogRequest conflictDialog;
	private DialogRequest recipeViewDialog;

	private se.melroro.common.backend.RecipeDetails recipe;
	private ActiveRecipe activeRecipe;
	/**
	 * Holds ChoicePicker.Choice entries rebuilt by reloadRecipe; showPortionsPicker maps a popup
	 * index straight back into this list, so both must keep the same order.
	 */
	private ArrayList portions;
	/**
	 * Local id of the last ingredient added from a link; saved with the instance state so the
	 * toast action can still open that item after recreation.
	 */
	private long addedIngredientRowId;
	/**
	 * Scroll offset reapplied once the header image has loaded; it comes from onPause, from saved
	 * state, or from the timer that has just expired.
	 */
	private int scrollY;
	private int recipeId;
	private ChoicePicker recipeSync;
	/**
	 * Each rewarded ad gates one premium feature: photoAd the full-screen image, saveAd zooming,
	 * timerAd starting a timer. nativeAd is shown before the screen closes after a cooked
	 * confirmation.
	 */
	private RewardedAdHelper photoAd;
	private RewardedAdHelper saveAd;

	private RewardedAdHelper timerAd;
	private InterstitialAdsLoader nativeAd;
	/**
	 * Registered in onCreate; opens the item editor for addedIngredientRowId, and onImagePicked
	 * discards the result.
	 */
	private ActivityResultLauncher resultLauncher;
	private GestureViewerBinding mainBinding;
	private ProductDetailBinding contentBinding;
	private ViewsTransitionAnimator bottomSheet;
	private AlertDialog dialog;
	/**
	 * Timer values kept while the notification permission is requested, so
	 * onRequestPermissionsResult can reopen the picker with the same values.
	 */
	private int pendingTimerSeconds;
	private String pendingTimerLabel;

	private BillingHelper userState;
	private Configuration limits;

	private void showAdThenLoadImage() {
		// Plays the rewarded ad and opens the image viewer only from the ad's completion callback.
		photoAd.show(getActivity(), () -> loadHeaderImage());
	}

	private void openPremium() {
		Analytics.getInstance().premiumShown(Analytics.PremiumSource.LimitMessage);
		Intent intent = new Intent(getActivity(), PremiumActivity.class);
		// REORDER_TO_FRONT brings an existing premium screen in the task forward rather than
		// stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * A true result re-enables the scroll view that onCreateView disabled for users who still need
	 * a reward. paywallShowing is cleared either way so a later blocked zoom can ask again.
	 */
	private void onPremiumResult(Boolean result) {
		if (result) {
			contentBinding.scrollView.setEnabled(true);
		}
		paywallShowing = false;
	}

	/**
	 * Set while the zoom paywall is up so repeated onScaleBlocked calls during one gesture do not
	 * stack dialogs.
	 */
	private boolean paywallShowing;

	private void showSaveAd() {
		if (getActivity() != null) {
			// The callback value arrives untyped and is read as the Boolean reward outcome.
			saveAd.showWithCallback(getActivity(), v -> onPremiumResult((Boolean) v));
		}
	}

	private void onPaywallDismissed() {
		paywallShowing = false;
	}

	/**
	 * Shared timer store from RecipeTimerHelper.getInstance(), so timers outlive this fragment and
	 * are found again by recipeId or description.
	 */
	private RecipeTimerHelper timerRepository;

	/**
	 * Bundle keys for the values restored at the start of onCreate.
	 */
	private static final String STATE_RECIPE_ID = "recipeId";
	private static final String STATE_ADD_INGREDIENT_ROW_ID = "mAddedIngredientRowId";
	private static final String STATE_SCROLL_Y = "scrollY";

	public int getRecipeId() {
		return recipeId;
	}

	private Server server;
	private Synchronizer store;
	private ShoppingDatabase recipeRepository;
	private DialogRequest recipeCallback;

	private void setActiveRecipe(ActiveRecipe activeRecipe) {
		this.activeRecipe = activeRecipe;
	}

	/**
	 * Takes an active-recipe id and, when the cache holds that entry, stores it; when nothing is
	 * found, activeRecipe stays null as reloadRecipe left it.
	 */
	private void loadActiveRecipe(Integer activeRecipeId) {
		store.getActiveRecipeCache().findById(activeRecipeId).ifPresent(this::setActiveRecipe);
	}

	/**
	 * Registered in onCreate and removed in onDestroy. It returns true only for a timer of this
	 * recipe while the fragment is attached, and false for any other timer.
	 */
	private RecipeTimerHelper.TimerFinishListener timerListener = new RecipeTimerHelper.TimerFinishListener() {
		@Override
		public boolean handle(RecipeTimer timer) {
			if (timer.recipeId == recipeId && getActivity() != null) {
				// Show the alert when in the foreground, otherwise bring the recipe view to the front
				if (isResumed() && isVisible()) {
					showTimerAlert(timer);
				} else {
					// REORDER_TO_FRONT brings the existing recipe screen forward, where onResume
					// finds the expired timer and shows its alert.
					Intent intent = new Intent(RecipeViewActivity.createViewIntent(getActivity(), recipeId));
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				return true;
			}
			return false;
		}
	};

	private static void onImagePicked(EditItemResult result) {}

	/**
	 * Does nothing without an activity or a loaded recipe. Each section is shown with its content
	 * or hidden with GONE when its field is null or empty, so rebinding after a reload also hides
	 * sections that became empty.
	 */
	private void bindRecipe() {
		if (getActivity() == null || this.recipe == null) {
			return;
		}
		getActivity().setTitle(recipe.title);
		// Lets onPrepareOptionsMenu recompute the plan and cooked items from the newly loaded
		// activeRecipe.
		getActivity().invalidateOptionsMenu();

		RequestBuilder<Drawable> request;
		// With an image URL the photo is center-cropped and tapping opens the viewer. Without one,
		// the app icon is shown on the primary color and the tap handler is removed, so
		// loadHeaderImage is reachable only when a URL exists.
		if (this.recipe.originalImageUrl != null && recipe.originalImageUrl.length() != 0) {
			request = Glide.with(getContext()).load(recipe.originalImageUrl).centerCrop();
			contentBinding.badgeImage.setOnClickListener(ThrottledClickListener.fromRunnable(this::onImageTapped));
		} else {
			request = Glide.with(getContext()).load(R.drawable.ic_icon_60_2).centerInside();
			contentBinding.badgeImage.setOnClickListener(null);
			contentBinding.badgeImage.setBackgroundColor(getContext().getColor(R.color.primary));
		}

		// The header image changes the content height, so the saved scroll offset is reapplied
		// only once the image is ready. post defers the scroll until after the next layout pass.
		request.listener(new RequestListener() {
			@Override public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) { return false; }
			@Override public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
				contentBinding.scrollView.post(new Runnable() {
					@Override
					public void run() {
						contentBinding.scrollView.scrollTo(0, scrollY);
					}
				});
				// Returning false lets Glide put the loaded drawable into the target as usual.
				return false;
			}
		}).into(contentBinding.badgeImage);

		contentBinding.deliveryText.setText(recipe.title);

		// The source line has three outcomes: a parsed URL gives a tappable link, unparsable or
		// missing URL text falls back to plain sourceText, and no text hides the view.
		if (recipe.sourceUrl != null && recipe.sourceUrl.length() != 0) {
			Uri uri = null;
			try {
				uri = Uri.parse(recipe.sourceUrl);
			} catch (Exception e) {
				// Ignore exceptions from Uri.parse()
			}
			if (uri != null) {
				final Uri sourceUri = uri;
				// The href is left empty; the click listener below supplies the parsed sourceUri
				// as the real target.
				contentBinding.reviewCountText.setText(Html.fromHtml("<a href=\"\">" + recipe.sourceText + "</a>"));
				contentBinding.reviewCountText.setVisibility(View.VISIBLE);
				contentBinding.reviewCountText.setMovementMethod(LinkMovementMethod.getInstance());
				contentBinding.reviewCountText.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View view) {
						Analytics.getInstance().firstTimeClicked("source");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(sourceUri);
						getActivity().startActivity(intent);
					}
				});
			} else if (recipe.sourceText != null && recipe.sourceText.length() != 0) {
				contentBinding.reviewCountText.setText(recipe.sourceText);
				contentBinding.reviewCountText.setVisibility(View.VISIBLE);
			} else {
				contentBinding.reviewCountText.setVisibility(View.GONE);
			}
		} else if (recipe.sourceText != null && recipe.sourceText.length() != 0) {
			contentBinding.reviewCountText.setText(recipe.sourceText);
			contentBinding.reviewCountText.setVisibility(View.VISIBLE);
		} else {
			contentBinding.reviewCountText.setVisibility(View.GONE);
		}

		if (recipe.description != null && recipe.description.length() != 0) {
			contentBinding.discountText.setVisibility(View.VISIBLE);
			contentBinding.discountText.setText(recipe.description);
		} else {
			contentBinding.discountText.setVisibility(View.GONE);
		}

		bindSubtitle();

		// shippingText is null-checked because the binding field is null in layouts that lack that
		// view.
		if (recipe.tags == null || recipe.tags.size() == 0) {
			contentBinding.reviewText.setVisibility(View.GONE);
			if (contentBinding.shippingText != null) {
				contentBinding.shippingText.setVisibility(View.GONE);
			}
		} else {
			contentBinding.reviewText.setVisibility(View.VISIBLE);
			if (contentBinding.shippingText != null) {
				contentBinding.shippingText.setVisibility(View.VISIBLE);
			}
			StringBuilder sb = new StringBuilder();
			for (String tag : recipe.tags) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				// Each tag becomes an in-app deep link under the package name, e.g. tag soup gives
				// <package>://recipebox/search-by-tag/soup. Tags are joined with ", ".
				sb.append("<a href=\"" + getActivity().getApplicationContext().getPackageName() + "://recipebox/search-by-tag/" + tag + "\">" + tag + "</a>");
			}
			contentBinding.reviewText.setText(Html.fromHtml(sb.toString()));
			ActivityHelper.interceptLinks(contentBinding.reviewText, new ActivityHelper.UrlInterceptor() {
				@Override
				public boolean shouldIntercept(String url) {
					Analytics.getInstance().firstTimeClicked("tag");
					Analytics.getInstance().onScreenShown(Analytics.Screen.RecipeBox);
					// Returning false lets the link open normally after the analytics events.
					return false;
				}
			});
			contentBinding.reviewText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		bindIngredients();

		if (recipe.instructionsMarkup != null && recipe.instructionsMarkup.length() != 0) {
			contentBinding.infoText1.setVisibility(View.VISIBLE);
			contentBinding.infoText2.setVisibility(View.VISIBLE);
			String instructions = recipe.instructionsMarkup;
			// Each newline becomes a double break, so three blank lines give six breaks.
			// collapseBreaks folds these 6 to 4, 4 to 3, then 3 to 2, so any run of blank lines
			// ends as one paragraph gap.
			instructions = collapseBreaks(instructions
					.replace("\r", "")
					.replace("\n", "<br/><br/>"));
			// Timer tags are converted after break collapsing, so the inserted anchors are not
			// touched by the break replacement.
			instructions = linkifyTimers(instructions);
			contentBinding.infoText1.setText(Html.fromHtml("" + instructions));
			ActivityHelper.interceptLinks(contentBinding.infoText1, new ActivityHelper.UrlInterceptor() {
				@Override
				public boolean shouldIntercept(String url) {
					if (url.startsWith("timer://")) {
						Analytics.getInstance().firstTimeClicked("timer_start");
						String value = url.substring("timer://".length());
						// The number runs up to the first '/', so a description may itself contain
						// slashes. Without any '/', parsing fails inside the try, totalSeconds stays
						// 0 and the click does nothing.
						int pos = value.indexOf('/');
						int totalSeconds = 0;
						try {
							totalSeconds = Integer.parseInt(value.substring(0, pos));
						} catch (Exception ex) {
							// Ignore.
						}
						String description = Html.fromHtml(value.substring(pos + 1)).toString();
						// totalSeconds is a count of seconds, as written by linkifyTimers, and is
						// passed on unchanged to promptTimer.
						if (totalSeconds != 0) {
							LOG.debug("Timer link clicked: %d", totalSeconds);
							// A timer already running under the same description turns the click
							// into a cancel prompt instead of starting a second timer.
							RecipeTimer timer = timerRepository.findByDescription(description);
							if (timer == null) {
								// Non-premium users who still owe a reward get the premium dialog;
								// its positive action plays timerAd and only then opens the
								// picker.
								if (!userState.isPremium() && timerAd.isRewardNeeded()) {
									FragmentActivity activity = getActivity();
									if (activity != null) {
										timerAd.loadAd(activity);
										DialogConfig params = new DialogConfig();
										// totalSeconds is reassigned inside the try, so it is not
										// effectively final; this copy is what the lambda
										// captures.
										int seconds = totalSeconds;
										params.positiveAction = () -> startTimerAfterAd(seconds, description);
										ActivityHelper.showPremiumRequired(activity, getViewLifecycleOwner(), getChildFragmentManager(), params);
									}
								} else {
									promptTimer(totalSeconds, description);
								}
							} else {
								Analytics.getInstance().firstTimeClicked("timer_cancel");
								ActivityHelper.ConfirmDialogParams params = new ActivityHelper.ConfirmDialogParams();
								// The remaining milliseconds on the elapsedRealtime clock are cast
								// to int and then divided, e.g. 90500 ms left shows as 90 s.
								params.message = getString(R.string.cancel_timer_for, description, TimeFormatter.formatSeconds((int) (timer.endTime - SystemClock.elapsedRealtime()) / 1000));
								params.tag = "recipe_view_cancel_timer";
								params.okMessage = getString(R.string.yes_continue);
								params.cancelMessage = getString(R.string.abort);
								params.title = "";
								params.okAction = () -> cancelTimer(timer);
								ActivityHelper.showConfirmParams(getActivity(), params);
							}
						}
						return true;
					}
					return false;
				}

				private void startTimerAfterAd(int totalSeconds, String description) {
					timerAd.show(getActivity(), () -> startTimerWithDelay(totalSeconds, description));
				}

				private void startTimerWithDelay(int totalSeconds, String description) {
					RecipeViewFragment.this.promptTimer(totalSeconds, description);
				}

				// Stops the countdown, removes its notification under the recipe_timer tag with
				// the timer id, and drops it from the shared store.
				private void cancelTimer(RecipeTimer timer) {
					LOG.info("Timer %d cancelled", timer.timerId);
					timer.timer.cancel();
					NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel("recipe_timer", timer.timerId);
					timerRepository.removeTimer(timer.timerId);
				}
			});
			contentBinding.infoText1.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			contentBinding.infoText1.setVisibility(View.GONE);
			contentBinding.infoText2.setVisibility(View.GONE);
		}

		if (recipe.advice != null && recipe.advice.length() != 0) {
			contentBinding.priceText.setVisibility(View.VISIBLE);
			contentBinding.oldPriceText.setVisibility(View.VISIBLE);
			contentBinding.priceText.setText(recipe.advice);
		} else {
			contentBinding.priceText.setVisibility(View.GONE);
			contentBinding.oldPriceText.setVisibility(View.GONE);
		}

		// Recipe notes and the planned recipe's notes are joined with a newline, e.g. Less salt
		// and Double batch give two lines. Either one alone is shown as it is, and neither hides
		// the notes views.
		String notes = null;
		if (recipe.notes != null && recipe.notes.length() != 0) {
			notes = recipe.notes;
		}
		if (activeRecipe != null) {
			if (activeRecipe.activeRecipe.notes != null && activeRecipe.activeRecipe.notes.length() != 0) {
				if (notes != null) {
					notes += "\n";
					notes += activeRecipe.activeRecipe.notes;
				} else {
					notes = activeRecipe.activeRecipe.notes;
				}
			}
		}
		if (notes == null || notes.length() == 0) {
			contentBinding.infoText3.setVisibility(View.GONE);
			contentBinding.infoText4.setVisibility(View.GONE);
		} else {
			contentBinding.infoText3.setVisibility(View.VISIBLE);
			contentBinding.infoText4.setVisibility(View.VISIBLE);
			contentBinding.infoText3.setText(notes);
		}
	}

	private void loadHeaderImage() {
		// On the first open the viewer has no drawable, so the already-loaded thumbnail fills it
		// and the enter animation has content before the full image arrives.
		if (mainBinding.gestureImage.getDrawable() == null) {
			mainBinding.gestureImage.setImageDrawable(contentBinding.badgeImage.getDrawable());
		}
		// Clears any zoom or pan left from a previous opening before animating in.
		mainBinding.gestureImage.getController().resetState();
		bottomSheet.enterSingle(true);
		Glide.with(getContext()).load(recipe.originalImageUrl).into(mainBinding.gestureImage);
		imageExpanded = true;
	}

	/**
	 * Turns the <ki>...</ki> ingredient tags into additem:// links.
	 */
	private static String linkifyIngredients(Activity activity, String value) {
		StringBuilder sb = new StringBuilder(value.length());
		int pos = 0;
		int p;
		for (p = value.indexOf("<ki"); p != -1; p = value.indexOf("<ki", pos)) {
			sb.append(value.substring(pos, p));
			int textStart = value.indexOf('>', p) + 1;
			if (textStart == 0 || textStart == value.length()) {
				break;
			}
			int endPos = value.indexOf("</ki>", textStart);
			String text = value.substring(textStart, endPos);
			// The href part is HTML-encoded while the visible text is not, e.g. salt & pepper goes
			// into the href as salt &amp; pepper.
			String html = "<a href=\"additem://" + TextUtils.htmlEncode(text) + "\">" + text + "</a>";
			sb.append(html);
			pos = endPos + "</ki>".length();
		}
		sb.append(value.substring(pos));
		return sb.toString();
	}

	/**
	 * Turns the <timer ...>...</timer> tags into timer://seconds/description links.
	 */
	private static String linkifyTimers(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		int pos = 0;
		int tagEnd = 0;
		int p;
		// The next search starts at the end of the current opening tag, while pos marks where
		// copying of unconverted text resumes.
		for (p = value.indexOf("<timer"); p != -1; p = value.indexOf("<timer", tagEnd)) {
			sb.append(value.substring(pos, p));
			tagEnd = value.indexOf('>', p) + 1;
			if (tagEnd == 0 || tagEnd == value.length()) {
				break;
			}
			String openTag = value.substring(p, tagEnd);
			String timerType = "";
			String timerDescription = "";

			// Each attribute is read from the opening tag alone with a lazy match, so the first
			// quoted value after the name is taken.
			Pattern pattern = Pattern.compile("type=\"(.*?)\"");
			Matcher matcher = pattern.matcher(openTag);
			boolean b = matcher.find();
			if (b) {
				timerType = matcher.group(1);
			}

			pattern = Pattern.compile("value=\"(.*?)\"");
			matcher = pattern.matcher(openTag);
			b = matcher.find();
			int totalSeconds = 0;
			if (b) {
				totalSeconds = Integer.parseInt(matcher.group(1));
				if (timerType.equals("minutes")) {
					totalSeconds *= 60;
				} else if (timerType.equals("seconds")) {
					totalSeconds *= 1;
				} else {
					totalSeconds = 0;
				}
			}

			pattern = Pattern.compile("description=\"(.*?)\"");
			matcher = pattern.matcher(openTag);
			b = matcher.find();
			if (b) {
				timerDescription = matcher.group(1);
			}

			// The inner text runs from the end of the opening tag to the next </timer>.
			int endPos = value.indexOf("</timer>", tagEnd);
			String text = value.substring(tagEnd, endPos);
			String html;
			if (totalSeconds != 0) {
				// The description is HTML-encoded because it sits inside an href, and the click
				// handler decodes it again with Html.fromHtml.
				html = "<a href=\"timer://" + totalSeconds + "/" + TextUtils.htmlEncode(timerDescription) + "\">" + text + "</a>";
			} else {
				html = text;
			}
			sb.append(html);
			pos = endPos + "</timer>".length();
		}
		sb.append(value.substring(pos));
		return sb.toString();
	}

	/**
	 * Repeats until no run of three breaks remains, because a single replace pass can leave new
	 * runs of three.
	 */
	private String collapseBreaks(String value) {
		while (value.contains("<br/><br/><br/>")) {
			value = value.replace("<br/><br/><br/>", "<br/><br/>");
		}
		return value;
	}

	private void onImageTapped() {
		// Non-premium users who still owe a reward get the premium dialog, which preloads photoAd
		// and opens the viewer only after the ad. Everyone else goes straight to the viewer.
		if (!userState.isPremium() && photoAd.isRewardNeeded()) {
			photoAd.loadAd(getContext());
			DialogConfig params = new DialogConfig();
			params.positiveAction = () -> showAdThenLoadImage();
			ActivityHelper.showPremiumRequiredForFragment(this, params);
		} else {
			loadHeaderImage();
		}
	}

	private void showTimerAlert(RecipeTimer timer) {
		// The dialog is kept in the field so onPause and the timer's finishAction can dismiss it.
		dialog = ActivityHelper.showInfoDialog(getActivity(),
				getString(R.string.timer_done), null, timer.description,
				"recipe_view_timer_done",
				new Runnable() {
					@Override
					public void run() {
						// Dismissing removes this timer's notification and stored entry, then
						// chains to the next expired timer of the same recipe. The alarm stops
						// only when none is left.
						NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel("recipe_timer", timer.timerId);
						timerRepository.removeTimer(timer.timerId);
						RecipeTimer nextTimer = timerRepository.findExpired(recipeId);
						if (nextTimer != null) {
							showTimerAlert(nextTimer);
						} else {
							timerRepository.stopAlarm();
						}
					}
				},
				getString(R.string.timer_add_1m),
				new Runnable() {
					@Override
					public void run() {
						// Add one minute does not restart the timer; it clears it and opens the
						// picker prefilled with 60 seconds, which the user must confirm.
						LOG.debug("Adding one minute to timer " + timer.timerId);
						NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel("recipe_timer", timer.timerId);
						timerRepository.removeTimer(timer.timerId);
						timerRepository.stopAlarm();

						int totalSeconds = 60; // number of seconds to pass along
						promptTimer(totalSeconds, timer.description);
					}
				});
		// Runs when the timer is finished elsewhere and dismisses whatever dialog the field holds
		// at that moment.
		timer.finishAction = new Runnable() {
			@Override
			public void run() {
				ActivityHelper.dismissSafely(dialog);
			}
		};
	}

	private void promptTimer(final int totalSeconds, final String description) {
		// Without a NotificationManager the request is dropped. With notifications disabled, the
		// values are parked and the permission requested, using the rationale dialog first when
		// the system asks for one. Request code 6 matches onRequestPermissionsResult.
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		} else if (!notificationManager.areNotificationsEnabled()) {
			pendingTimerSeconds = totalSeconds;
			pendingTimerLabel = description;

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
				ActivityHelper.showTaggedInfo(getActivity(), getString(R.string.timer_explain_notifications), "explain_notification_permission_timer",
						new Runnable() {
							@Override
							public void run() {
								Analytics.getInstance().permissionRequested(Analytics.PermissionType.Notification);
								LOG.debug("Asking for Notification permission");
								requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 6);
							}
						});
			} else {
				Analytics.getInstance().permissionRequested(Analytics.PermissionType.Notification);
				LOG.debug("Asking for Notification permission");
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 6);
			}
			return;
		}

		Analytics.getInstance().onModalShown(Analytics.ModalType.RecipeTimer);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.time_picker_advanced, null);
		TextView descriptionView = (TextView) view.findViewById(R.id.description_text);
		descriptionView.setText(description);
		final NumberPicker hours = (NumberPicker) view.findViewById(R.id.hours);
		hours.setMinValue(0);
		hours.setMaxValue(12);
		{
			// totalSeconds is split over the three pickers: 3725 gives 1 h, 2 min, 5 s.
			int hoursValue = totalSeconds / 3600;
			hours.setValue(hoursValue);
		}
		final NumberPicker minutes = (NumberPicker) view.findViewById(R.id.minutes);
		minutes.setMinValue(0);
		minutes.setMaxValue(59);
		{
			int minutesValue = (totalSeconds / 60) % 60;
			minutes.setValue(minutesValue);
		}
		final NumberPicker seconds = (NumberPicker) view.findViewById(R.id.seconds);
		seconds.setMinValue(0);
		seconds.setMaxValue(59);
		{
			int secondsValue = totalSeconds % 60;
			seconds.setValue(secondsValue);
		}
		builder.setView(view);
		builder.setTitle(getActivity().getString(R.string.timer_your_recipe));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.getInstance().modalDismissed(Analytics.ModalType.RecipeTimer, "ok");
				// Picker values become seconds, e.g. 0 h 1 min 30 s gives 90 and an end time 90000
				// ms past now on the elapsedRealtime clock. The largest value, 46799 s, still fits
				// in an int after multiplying by 1000.
				int secondsValue = hours.getValue() * 3600 + minutes.getValue() * 60 + seconds.getValue();
				long endTime = SystemClock.elapsedRealtime() + secondsValue * 1000;
				// Clearing focus commits any value typed into a picker field before startTimer
				// uses the end time.
				hours.clearFocus();
				minutes.clearFocus();
				seconds.clearFocus();
				startTimer(endTime, description);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.getInstance().modalDismissed(Analytics.ModalType.RecipeTimer, "cancel");
			}
		});
		Dialog dialog = builder.create();
		// Keeps the soft keyboard from opening over the pickers when the dialog appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.show();
	}

	private void startTimer(long endTime, String description) {
		// The current scroll offset is stored with the timer so onResume can return to the same
		// step when it expires. A null result means the helper did not start a timer.
		RecipeTimer timer = timerRepository.showTimer(recipeId, endTime, description, contentBinding.scrollView.getScrollY());
		if (timer != null) {
			LOG.info("Timer %d started", timer.timerId);
		} else {
			LOG.debug("Could not start timer '%s'", description);
		}
	}

	/**
	 * Returns false and finishes the activity when the recipe is gone, so callers bind views only
	 * on true. Otherwise it rebuilds the portion choices and resolves the planned recipe in two
	 * lookups, recipe id to active id and then active id to entry.
	 */
	private boolean reloadRecipe() {
		recipe = recipeRepository.getRecipeDetail(recipeId);
		if (recipe == null) {
			LOG.warn("Recipe %d not found, finishing", recipeId);
			getActivity().finish();
			return false; // avoid bindRecipe() from being called in error state
		}
		LOG.debug("Recipe %d updated", recipeId);

		portions = new ArrayList();
		ChoicePicker.pickIndex(getActivity(), recipe.selectableYields, recipe.selectedPortions, true, portions);

		activeRecipe = null;
		store.getActiveRecipeCache().findRecipeId(recipeId).ifPresent(this::loadActiveRecipe);

		return true;
	}

	/**
	 * p is the viewer's position from 0 (closed) to 1 (open). The app bar and content are moved up
	 * by titleHeight * p, e.g. 168 px at p 0.5 gives -84 px, and the overlay and close button fade
	 * with p.
	 */
	private void onHeaderSlide(float p, boolean isReversed) {
		if (imageHeight == 0) {
			titleHeight = ((BaseActivity) getActivity()).getAppBar().getHeight();
			imageHeight = ((BaseActivity) getActivity()).getContentContainer().getHeight();
		}
		mainBinding.containerFrame.setAlpha(p);
		mainBinding.containerFrame.setVisibility(p == 0 && isReversed ? View.INVISIBLE : View.VISIBLE);
		mainBinding.gestureImage.setVisibility(p == 0 && isReversed ? View.INVISIBLE : View.VISIBLE);
		mainBinding.contentLayout.setVisibility(p == 0 && isReversed ? View.INVISIBLE : View.VISIBLE);
		mainBinding.closeButton.setAlpha(p);
		((BaseActivity) getActivity()).getAppBar().setTranslationY(-titleHeight * p);
		((BaseActivity) getActivity()).getContentContainer().setTranslationY(-titleHeight * p);

		// At p 0 going forward, the content container is made taller by two title heights so
		// shifting it up leaves no gap. At p 0 in reverse, the measured height is restored and the
		// viewer counts as closed.
		if (p == 0 && !isReversed) {
			ViewGroup.LayoutParams params = ((BaseActivity) getActivity()).getContentContainer().getLayoutParams();
			params.height = imageHeight + 2 * titleHeight;
			((BaseActivity) getActivity()).getContentContainer().setLayoutParams(params);
		} else if (p == 0 && isReversed) {
			ViewGroup.LayoutParams params = ((BaseActivity) getActivity()).getContentContainer().getLayoutParams();
			params.height = imageHeight;
			((BaseActivity) getActivity()).getContentContainer().setLayoutParams(params);
			imageExpanded = false;
		}
	}

	/**
	 * Plays the exit animation only when the viewer is open, so repeated taps on the close button
	 * do nothing.
	 */
	public void collapseHeader() {
		if (imageExpanded) {
			imageExpanded = false;
			bottomSheet.exit(true);
		}
	}

	public void setRecipeId(int recipeId) {
		this.recipeId = recipeId;
	}

	/**
	 * Ingredient lines get a trailing non-breaking span and a break, and <h> headings become bold.
	 * <h>Dough</h>\n<ki>flour</ki> becomes <b>Dough</b><span>&nbsp;</span><br/> followed by the
	 * flour link and a final <span>&nbsp;</span>.
	 */
	public void bindIngredients() {
		if (recipe.ingredientsMarkup != null && recipe.ingredientsMarkup.length() != 0) {
			contentBinding.stockText.setVisibility(View.VISIBLE);
			ActivityHelper.interceptLinks(contentBinding.ratingLabel, new ActivityHelper.UrlInterceptor() {
				@Override
				public boolean shouldIntercept(String url) {
					Analytics.getInstance().firstTimeClicked("ingredient");
					Analytics.getInstance().onScreenShown(Analytics.Screen.Items);
					return true;
				}
			});

			contentBinding.ratingLabel.setVisibility(View.VISIBLE);
			String html = linkifyIngredients(getActivity(), recipe.ingredientsMarkup
			.replace("\r", "")
			.replace("\n", "<span>&nbsp;</span><br/>")
			.replace("<h>", "<b>")
			.replace("</h>", "</b>"))
					+ "<span>&nbsp;</span>";
			contentBinding.ratingLabel.setText(Html.fromHtml(html));
			ActivityHelper.interceptLinks(contentBinding.ratingLabel, new ActivityHelper.UrlInterceptor() {
				@Override
				public boolean shouldIntercept(String url) {
					if (url.startsWith("additem://")) {
						Analytics.getInstance().firstTimeClicked("add_item");
						// The item store's limit publisher supplies a Boolean. True shows the
						// delivery-ended snackbar instead of adding the item.
						if ((Boolean) store.getItemStore().getLimitPublisher().blockingLatest().iterator().next()) {
							SnackbarHelper.showSnackbar(getActivity(), getString(R.string.delivery_ended));
						} else {
							String item = url.substring("additem://".length());

							Analytics.getInstance().itemAdded(ServerModels.ItemSource.Ingredient);
							// The ingredient goes to the default list, and its local id is kept so
							// the snackbar action can open it in the editor.
							int listId = recipeRepository.getDefaultListServerId();

							addedIngredientRowId = store.getItemStore()
									.addItemSimple(item, listId, ServerModels.ItemSource.Ingredient).id_local;

							SnackbarHelper.showActionSnackbar(getActivity(), item, addItemReceiver, Analytics.ToastType.IngredientAdded);
						}
						return true;
					}
					return false;
				}
			});
			contentBinding.ratingLabel.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			contentBinding.ratingLabel.setVisibility(View.GONE);
			contentBinding.stockText.setVisibility(View.GONE);
		}
	}

	/**
	 * Two layouts are handled. With unitText, one HTML line is built, e.g. span 2, selected 4,
	 * type servings and range 30 min give <a href="">2-4 servings</a>  ·  30 min, where the link
	 * opens the portion picker. Without unitText, portions and cook time go to separate views.
	 */
	public void bindSubtitle() {
		if (contentBinding.unitText != null) {
			String subtitle = "";
			subtitle += "<a href=\"\">";
			// A lower span of 0 means a single amount and no range prefix.
			if (recipe.portionsSpanLower != 0) {
				subtitle += recipe.portionsSpanLower + "-";
			}
			if (recipe.selectedPortions != null && recipe.selectedPortions.length() != 0) {
				subtitle += recipe.selectedPortions;
			} else {

				subtitle += recipe.portions;
			}
			if (!TextUtils.isEmpty(recipe.portionType)) {
				subtitle += " " + recipe.portionType;
			}
			subtitle += "</a>";

			contentBinding.unitText.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					onPortionsClick();
				}
			});
			// The middle dot separator is added only when RangeFormat returns a non-empty cook
			// time range.
			String range = RangeFormat.formatRange(getActivity(), recipe.cookTime, recipe.originalCookTime, recipe.originalCookTimeSpanLower);
			if (range.length() != 0) {
				if (subtitle.length() != 0) {
					subtitle += "  " + "\u00b7" + "  ";
				}
				subtitle += range;
			}
			if (subtitle.length() == 0) {
				contentBinding.unitText.setVisibility(View.GONE);
			} else {
				contentBinding.unitText.setVisibility(View.VISIBLE);
				contentBinding.unitText.setText(Html.fromHtml(subtitle));
				contentBinding.unitText.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {
			String subtitle = "";
			if (recipe.selectedPortions != null && recipe.selectedPortions.length() != 0) {
				subtitle += recipe.selectedPortions;
			} else {
				subtitle += recipe.portions;
			}
			if (!TextUtils.isEmpty(recipe.portionType)) {
				subtitle += " " + recipe.portionType;
			}
			contentBinding.subtitleText.setText(subtitle);
			contentBinding.subtitleText.setOnClickListener(ThrottledClickListener.fromRunnable(this::onPortionsClick));
			contentBinding.iconImage.setOnClickListener(ThrottledClickListener.fromRunnable(this::onPortionsClick));
			String amountPrice = RangeFormat.formatRange(getActivity(), recipe.cookTime, recipe.originalCookTime, recipe.originalCookTimeSpanLower);
			if (amountPrice.length() != 0) {
				contentBinding.nameText.setText(amountPrice);
				contentBinding.nameText.setVisibility(View.VISIBLE);
				contentBinding.photoImage.setVisibility(View.VISIBLE);
			} else {
				contentBinding.nameText.setVisibility(View.GONE);
				contentBinding.photoImage.setVisibility(View.GONE);
			}
		}
		// A rating of 0 hides the rating bar rather than showing zero stars.
		if (recipe.rating != 0) {
			contentBinding.ratingBar.setRating(recipe.rating);
			contentBinding.ratingBar.setVisibility(View.VISIBLE);
		} else {
			contentBinding.ratingBar.setVisibility(View.GONE);
		}
	}

	private void onPortionsClick() {
		Analytics.getInstance().firstTimeClicked("portions");
		// The popup is anchored to whichever portions view the current layout has.
		showPortionsPicker(contentBinding.unitText == null ? contentBinding.subtitleText : contentBinding.unitText);
	}

	protected void showPortionsPicker(View dropdown) {
		List<PopupMenus.PopupItem> items = new ArrayList();
		// Popup items follow the order of portions, so the selected index reads the matching
		// Choice back.
		for (ChoicePicker.Choice portion : (ArrayList<ChoicePicker.Choice>)portions) {
			items.add(new PopupMenus.PopupItem(portion.toString(), false));
		}
		PopupMenus.SelectionListener listener = new PopupMenus.SelectionListener() {
			@Override
			public void onItemSelected(int index) {
				String value = ((ChoicePicker.Choice)portions.get(index)).value;

				// Choosing the amount that is already selected does nothing. Otherwise the server
				// update runs in the background behind the recalculating progress dialog.
				if (!TextUtils.equals(value, recipe.selectedPortions)) {
					FunctionTaskProgressDialogFragment.show(recalculatingDialog, new BackgroundAction() {
						// Set only when the planned recipe was also updated on the server;
						// onSuccess shows the warning toast only in that case.
						private Integer changedRecipeId = null;

						@Override
						public void onError(Exception error) {
							// target is the fragment the dialog request is attached to; errors are
							// shown only while it is still added.
							if (((RecipeViewFragment) target).isAdded()) {
								ActivityHelper.showServerError(getTargetActivity(), error);
							}
						}

						@Override
						public void execute() {
							ServerModels.Recipe updatedRecipe = server.setSelectedPortions(recipeId, value);
							recipeRepository.updateRecipe(updatedRecipe);

							// Also change the portions of the planned recipe, if there is one
							store.getActiveRecipeCache().findRecipeId(recipeId).ifPresent(recipeId -> {
								findAndChangeRecipe(value, recipeId);
							});
						}

						private void findAndChangeRecipe(String value, Integer recipeId) {
							store.getActiveRecipeCache().findById(recipeId).ifPresent(activeRecipe -> {
								changeActiveRecipe(recipeId, value, activeRecipe);
							});
						}

						private void changeActiveRecipe(Integer activeId, String value, ActiveRecipe activeRecipe) {
							// A purchased planned recipe keeps its amount. A failed edit is logged
							// and swallowed so the recipe's own portion change still counts as
							// success.
							if (!activeRecipe.isPurchased) {
								try {
									server.editActiveRecipe(activeId, value, activeRecipe.activeRecipe.itemListId, activeRecipe.occasion, activeRecipe.activeRecipe.notes);
									store.requestSync();
									changedRecipeId = activeId;
								} catch (Exception ex) {
									// Ignore exceptions when updating active recipe
									LOG.error(ex, "Ignoring exception while changing active recipe %d", activeId);
								}
							}
						}

						@Override
						public void onSuccess() {
							// Rebinding happens only while the fragment is added and the recipe
							// still loads. reloadRecipe finishes the screen otherwise.
							if (((RecipeViewFragment) target).isAdded() && ((RecipeViewFragment) target).reloadRecipe()) {
								((RecipeViewFragment) target).bindSubtitle();
								((RecipeViewFragment) target).bindIngredients();

								if (changedRecipeId != null) {
									Analytics.getInstance().toastShown(Analytics.ToastType.ActiveRecipeChanged);
									SuperActivityToast toast = new SuperActivityToast(getTargetActivity());
									toast.setDuration(2000);
									toast.setText(getString(R.string.active_recipe_amount_changed));
									toast.setTouchToDismiss(true);
									toast.setIcon(R.drawable.ic_icon_warning_24, SuperToast.IconPosition.LEFT);
									toast.show();
								}
							}
						}
					}, true);
				}
			}
		};
		PopupMenus.showMenuAtStart(getActivity(), dropdown, items, "select_portions", listener);
	}

	@Override
	public void onScaleBlocked() {
		FragmentActivity activity = getActivity();
		// paywallShowing blocks a second paywall until the dialog's buttons clear it. The ad is
		// preloaded so showSaveAd can play it at once.
		if (activity != null && !paywallShowing) {
			paywallShowing = true;

			saveAd.loadAd(activity);
			DialogConfig params = new DialogConfig();
			params.title = getString(R.string.zoom_unlock);
			params.positiveAction = () -> showSaveAd();
			params.negativeAction = () -> onPaywallDismissed();
			ActivityHelper.showPremiumRequired(activity, getViewLifecycleOwner(), getChildFragmentManager(), params);
		}
	}

	@Override
	public void onScaleChanged(float factor) {
		// Each change cancels the pending save and schedules a new one 1000 ms later, so only the
		// scale one second after zooming stops is written.
		handler.removeCallbacks(saveScaleRunnable);
		handler.postAtTime(saveScaleRunnable, SystemClock.uptimeMillis() + 1000);
	}

	@Override
	public void onFlingFinished() {}

	private final Runnable saveScaleRunnable = new Runnable() {
		@Override
		public void run() {
			saveScaleFactor();
		}
	};

	private void saveScaleFactor() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			int orientation = ActivityHelper.getScreenOrientation(activity);
			// Key per orientation, so portrait and landscape keep their own zoom. It is written,
			// and the zoom event logged, only when the value differs from the stored one, which
			// defaults to 1.0.
			float scaleFactor = contentBinding.scrollView.getScaleFactor();
			SharedPreferences sharedPreferences = activity.getSharedPreferences("Grocerly.example", Context.MODE_PRIVATE);
			String key = "recipe_view.scale_factor." + Integer.toString(orientation);
			if (sharedPreferences.getFloat(key, 1.0f) != scaleFactor) {
				Analytics.getInstance().screenZoomed();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putFloat(key, scaleFactor);
				editor.apply();
			}
		}
	}

	/**
	 * Given an id so it can be registered in Wrappers during onCreate, letting a restored toast
	 * reconnect its action to this receiver.
	 */
	private OnClickWrapper addItemReceiver = new OnClickWrapper("add_item_success", new SuperToast.OnClickListener() {
		@Override
		public void onClick(View view, Parcelable item) {
			Analytics.getInstance().toastClicked(Analytics.ToastType.IngredientAdded);
			Analytics.getInstance().onScreenShown(Analytics.Screen.EditItem);

			EditItemRequest receiver = new EditItemRequest();
			receiver.itemId = addedIngredientRowId;
			resultLauncher.launch(receiver);
		}
	});

	/**
	 * Premium users are never limited, and a limit of 0 means no limit. Otherwise the count comes
	 * from the first emitted active-recipe list, e.g. a limit of 3 with 3 planned returns true.
	 */
	private boolean reachedRecipeLimit() {
		boolean premium = userState.isPremium();
		if (!premium) {
			int activeRecipeLimit = limits.getMaxActiveRecipes();
			if (activeRecipeLimit != 0) {
				int activeRecipeCount = 0;
				List activeRecipeList = (List) store.getActiveRecipeCache().getObservable().blockingFirst();
				activeRecipeCount = activeRecipeList.size();
				return activeRecipeCount >= activeRecipeLimit;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 14 comes from the edit menu item and only logs, since onResume reloads
		// anyway. Code 15 from planning reloads and rebinds right away.
		if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
			LOG.debug("Recipe edit finished");
		} else if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
			LOG.debug("Add/edit planning finished");
			if (reloadRecipe()) {
				bindRecipe();
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press to close the image viewer; false lets the
		// activity handle it.
		if (imageExpanded) {
			imageExpanded = false;
			bottomSheet.exit(true);
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.debug("Creating");
		// All services must be fetched before reloadRecipe below, which reads the database and the
		// active-recipe cache.
		recipeRepository = ((MelroroApp) getActivity().getApplication()).getShoppingDatabase();
		server = ((MelroroApp) getActivity().getApplication()).getServer();
		store = ((MelroroApp) getActivity().getApplication()).getSynchronizer();
		userState = ((MelroroApp) getActivity().getApplication()).getAppComponent();
		limits = ((MelroroApp) getActivity().getApplication()).getConfiguration();
		timerRepository = RecipeTimerHelper.getInstance();
		recipeSync = ((MelroroApp) getActivity().getApplication()).getRecipeViews();

		photoAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000001");
		saveAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000002");
		timerAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000003");
		nativeAd = new InterstitialAdsLoader(getActivity(), "ca-app-pub-0000000000000000/0000000004");
		// Registered in onCreate, as activity result launchers must be registered before the
		// fragment is started.
		resultLauncher = registerForActivityResult(new EditItemContract(), result -> onImagePicked(result));

		Wrappers receivers = new Wrappers();
		receivers.add(addItemReceiver);

		SuperActivityToast.onRestoreState(savedInstanceState, getActivity(), receivers);

		// recipeId is restored before reloadRecipe so a recreated fragment reloads the same recipe
		// rather than the default id.
		if (savedInstanceState != null) {
			recipeId = savedInstanceState.getInt(STATE_RECIPE_ID);
			addedIngredientRowId = savedInstanceState.getLong(STATE_ADD_INGREDIENT_ROW_ID);
			scrollY = savedInstanceState.getInt(STATE_SCROLL_Y);
		}

		// Setup happens only for a found recipe. onCreateView then sees a null recipe and returns
		// no view, while the activity is already finishing.
		if (reloadRecipe()) {
			recipeSync.deleteAt(recipeId);
			setHasOptionsMenu(true);
			setRetainInstance(true);

			Analytics.getInstance().navigateTo(Analytics.Screen.RecipeDetails, getActivity());

			HelpDialogs.showFirstTimeHelp(getActivity(), HelpDialogs.HelpTopic.RecipeView);

			recalculatingDialog = ProgressDialogFragment.attachToTarget(this, R.string.recalculating_active_recipe, "recipe_view_recalculating");
			conflictDialog = ConfirmDialogFragment.createRequest(this, R.string.only_remove_conflict, "recipebox_remove_conflict");
			recipeViewDialog = ProgressDialogFragment.attachToTarget(this, R.string.recipeview_remove_progress, "recipeview");

			// Pairs with removeFinishListener in onDestroy; the retained instance keeps one
			// registration across configuration changes.
			timerRepository.addFinishListener(timerListener);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_recipe_view, menu);
		ActivityHelper.tintMenuDefault(getContext(), menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container or no recipe gives no view, and bindRecipe then returns early because its
		// other guard fails.
		if (container == null) {
			LOG.debug("Not creating view");
			return null;
		} else if (recipe == null) {
			LOG.debug("Not creating view since recipe is not found");
			return null;
		}

		LOG.debug("Creating view");

		mainBinding = GestureViewerBinding.inflate(inflater, container, false);

		// Inflate recipe/product detail view
		mainBinding.viewStub.setLayoutResource(R.layout.product_detail);
		contentBinding = ProductDetailBinding.bind(mainBinding.viewStub.inflate());

		contentBinding.scrollView.setListener(this);
		// Non-premium users who still owe a reward get a disabled scroll view, and onScaleBlocked
		// offers the paywall. Others get the scale factor saved for the current orientation
		// reapplied.
		if (!userState.isPremium() && saveAd.isRewardNeeded()) {
			contentBinding.scrollView.setEnabled(false);
		} else {
			contentBinding.scrollView.setEnabled(true);
			int orientation = ActivityHelper.getScreenOrientation(getActivity());
			float scaleFactor = getActivity().getSharedPreferences("Grocerly.example", Context.MODE_PRIVATE).getFloat("recipe_view.scale_factor." + Integer.toString(orientation), 1.0f);
			if (scaleFactor != 1.0f) {
				contentBinding.scrollView.setScaleFactor(scaleFactor);
			}
		}

		// The transition animates the small header image into the full-screen gesture view; each
		// position update drives onHeaderSlide.
		bottomSheet = GestureTransitions.from(contentBinding.badgeImage)
				.into(mainBinding.gestureImage);
		bottomSheet.addPositionUpdateListener((p, isReversed) -> onHeaderSlide(p, isReversed));
		mainBinding.closeButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::collapseHeader));

		// New views are measured again, so the cached heights are reset along with the expanded
		// flag.
		titleHeight = 0;
		imageHeight = 0;
		imageExpanded = false;
		handler = new Handler();

		return mainBinding.getRoot();
	}

	@Override
	public void onDestroy() {
		timerRepository.removeFinishListener(timerListener);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu clicks are ignored unless the fragment is resumed.
		if (!isResumed()) {
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.plan) {
			Analytics.getInstance().firstTimeClicked("plan");
			if (ActivityHelper.ensureServerConnection(getActivity())) {
				// Planning needs a server connection and a free active-recipe slot; at the limit
				// an info dialog offers the premium screen instead.
				if (!reachedRecipeLimit()) {
					Intent intent = new Intent(getContext(), AddEditPlanningActivity.class);
					intent.putExtra(AddEditPlanningActivity.EXTRA_RECIPE_ID, recipeId);
					startActivityForResult(intent, 15);
				} else {
					ActivityHelper.InfoDialogParams params = new ActivityHelper.InfoDialogParams();
					params.title = getString(R.string.active_recipe_limit_reached);
					params.otherTitle = getString(R.string.premium_unlock);
					params.otherAction = () -> openPremium();
					params.tag = "active_recipe_limit_reached";
					ActivityHelper.showInfoParams(getActivity(), params);
				}
			}
		} else if (item.getItemId() == R.id.cooked) {
			Analytics.getInstance().firstTimeClicked("cooked");
			// Reads activeRecipe without a null check; onPrepareOptionsMenu shows this item only
			// when a purchased planned recipe exists.
			RecipeCookedFragment.showCookedDialog(activeRecipe.activeRecipe.id,
					recipeCallback);
		} else if (item.getItemId() == R.id.edit) {
			Analytics.getInstance().firstTimeClicked("edit");
			if (ActivityHelper.ensureServerConnection(getActivity())) {
				Analytics.getInstance().onScreenShown(Analytics.Screen.EditRecipe);
				Intent intent = new Intent(getContext(), RecipeEditActivity.class);
				intent.putExtra(RecipeEditActivity.EXTRA_RECIPE_ID, recipeId);
				startActivityForResult(intent, 14);
			}
		} else if (item.getItemId() == R.id.remove) {
			Analytics.getInstance().firstTimeClicked("remove");
			ActivityHelper.showConfirm(getActivity(), getString(R.string.confirm_remove_recipe), "recipebox_remove", new Runnable() {
				@Override
				public void run() {
					// Deletes on the server first and then locally, and finishes the screen on
					// success; the delete error handler decides what to show on failure.
					ServerTask task = new ServerTask(store, new ServerAction() {
						@Override
						public void run() {
							server.deleteRecipe(recipeId);
							recipeRepository.deleteRecipe(recipeId);
						}
					}, new Runnable() {
						@Override
						public void run() {
							getActivity().finish();
						}
					}, new Releaser(){
						@Override
						public void releaseValue(Object ex) {
							handleDeleteError((Exception) ex);
						}

						private void handleDeleteError(Exception ex) {
							// A conflict means the recipe is still planned; offer to remove the planned recipe too
							if (ex instanceof Server.ServerException && ((Server.ServerException)ex).isClientError() && ((Server.ServerException)ex).getStatusCode() == 409) {
								ConfirmDialogFragment.show(conflictDialog, new ConfirmCallback() {
									@Override
									public void onConfirm(Object target) {
										performDelete((RecipeViewFragment) target);
									}

									private void performDelete(RecipeViewFragment frag) {
										// Removes the planned recipe on the server and from the
										// cache, then deletes the recipe itself. Success finishes
										// the screen.
										FunctionTaskProgressDialogFragment.show(frag.recipeViewDialog, new BackgroundAction() {
											@Override
											public void execute() {
												store.getActiveRecipeCache().findRecipeId(recipeId).ifPresent(recipeId -> {
													deleteActiveRecipe(recipeId);
												});
												server.deleteRecipe(recipeId);
												recipeRepository.deleteRecipe(recipeId);
											}

											private void deleteActiveRecipe(Integer recipeId) {
												server.deleteActiveRecipe(recipeId);
												store.getActiveRecipeCache().removeRecipe(recipeId);
											}

											@Override
											public void onError(Exception ex) {
												if (((RecipeViewFragment) target).isAdded()) {
													ActivityHelper.showServerError(((RecipeViewFragment) target).getActivity(), ex);
												}
											}

											@Override
											public void onSuccess() {
												((RecipeViewFragment) target).getActivity().finish();
											}
										}, true);
									}
								});
							} else {
								ActivityHelper.showServerError(getActivity(), ex);
							}
						}
					});
					task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(getActivity(), task, R.string.recipeview_remove_progress, "recipebox"));
					task.execute();
				}
			});
		} else if (item.getItemId() == R.id.help) {
			Analytics.getInstance().firstTimeClicked("help");
			HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.RecipeView);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		LOG.debug("Pausing");
		// Dismisses the timer alert so it is not left attached; onResume shows it again if the
		// timer is still expired.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Remembered so bindRecipe can restore the position after the header image reloads on
		// resume.
		scrollY = contentBinding.scrollView.getScrollY();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (recipe != null) {
			// Plan is offered only when the recipe is not planned, and cooked only when it is
			// planned and purchased.
			menu.findItem(R.id.plan).setVisible(activeRecipe == null);
			menu.findItem(R.id.cooked).setVisible(activeRecipe != null && activeRecipe.isPurchased);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 6) {
			// Reopens the picker with the values parked by promptTimer when the permission is
			// granted; a denial is only logged.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				LOG.debug("Notification permission granted by user");
				Analytics.getInstance().permissionResult(Analytics.PermissionType.Notification, true);
				promptTimer(pendingTimerSeconds, pendingTimerLabel);
			} else {
				Analytics.getInstance().permissionResult(Analytics.PermissionType.Notification, false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.debug("Resuming");

		Analytics.getInstance().navigateTo(Analytics.Screen.RecipeDetails, getActivity());

		((BaseActivity) getActivity()).setSelectedRecipe(recipeId);

		// An expired timer for this recipe restores the scroll position stored when it started and
		// shows its alert.
		RecipeTimer runningTimer = timerRepository.findExpired(recipeId);
		if (runningTimer != null) {
			scrollY = runningTimer.scrollY;
			showTimerAlert(runningTimer);
		}

		// Rebound on every resume. Confirming the cooked dialog shows the interstitial ad and
		// closes the screen only after it.
		recipeCallback = RecipeCookedFragment.bindDialogRequest(this, new ConfirmCallback() {
			@Override
			public void onConfirm(Object target) {
				performConfirm((RecipeViewFragment) target);
			}

			private void performConfirm(RecipeViewFragment frag) {
				nativeAd.showThen(() -> execute());
			}

			private void execute() {
				getActivity().finish();
			}
		});

		// Reloads on every resume so changes made on other screens appear, and finishes if the
		// recipe was removed meanwhile.
		if (reloadRecipe()) {
			bindRecipe();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only when a scroll view exists; the scroll offset is read live rather
		// than taken from the field.
		if (contentBinding.scrollView != null) {
			SuperActivityToast.onSaveState(outState);
			outState.putInt(STATE_RECIPE_ID, recipeId);
			outState.putLong(STATE_ADD_INGREDIENT_ROW_ID, addedIngredientRowId);
			outState.putInt(STATE_SCROLL_Y, contentBinding.scrollView.getScrollY());
		}
	}
}
