/*
 * Plain data classes for the backend API's JSON, mostly public fields and little logic. Requests
 * and responses are built from them, and a few nested types hold each other: Recipe holds
 * RecipeIngredients and RecipeSelectableYields, and ShoppingCart holds entries, products and
 * prices. Several wrappers pair an int hash with a list that starts empty (ActiveRecipes,
 * FavoriteItems, Items, Stores, UserLinks, ItemLists, ItemListShares), and DataIndicators carries
 * one such int per collection plus a RecipeBoxInfo. ItemListShare and ItemListShareInfo also
 * implement Android's Parcelable, so they can be written to and rebuilt from a Parcel; each has to
 * read fields in the same order it writes them. RecipeBoxInfo is the only type with its own
 * comparison.
 */
package se.melroro.common.backend;

import android.os.Parcel;
import android.os.Parcelable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;
import se.melroro.common.misc.Maybe;

/**
 * The JSON models of the backend API, one nested class or enum each.
 */
public class ServerModels {
    public static class AccountInfo {
        public AccountType type;
    }

    /**
     * Gson maps enum constants by name unless told otherwise, so renaming a constant here or in
     * the other enums changes the JSON value it reads or writes.
     */
    public enum AccountType {
        Unknown,
        Email,
        Google,
        Facebook
    }

    public static class ActiveRecipe {
        public int id;
        public int recipeId;
        public DateTime occasionDate;
        /**
         * Kept as a String, unlike the int portions field in Recipe.
         */
        public String portions;
        public String occasion;
        public String notes;
        public String ingredients;
        public String ingredientsMarkup;
        /**
         * No initializer, so this stays null until it is assigned; code that reads it must allow
         * for null.
         */
        public List<ActiveRecipeIngredient> parsedIngredients;
        public int itemListId;
        public boolean isPurchased;
    }

    public static class ActiveRecipeIngredient {
        public String text;
        public boolean selected;
        /**
         * A boxed Integer, unlike the int ids elsewhere, so it can be null when no item id is set.
         */
        public Integer itemId;
    }

    public static class ActiveRecipes {
        /**
         * The list starts empty, so an ActiveRecipes built with new can be iterated at once
         * without a null check.
         */
        public int hash;
        public List<ActiveRecipe> list = new ArrayList<>();
    }

    public static class AutomaticFavorite {
        public String text;
        /**
         * Hide flag for one entry; ManualFavoriteData also has a flag that hides all of
         * them.
         */
        public boolean isHidden;
    }

    public enum BarcodeType {
        EAN13
    }

    public static class BugReport {
    	public String packageName;
    	public String appVersionCode;
    	public String appVersionName;
    	public String device;
    	public String errorMessage;
    	public String exception;
    	public String exceptionMessage;
    	public String exceptionStackTrace;
    	public String log;
    	public String os;
    	public String osVersion;
    	public String description;
    	public String email;
    	public boolean canContact;
    	public DateTime at;
    }

    public static class CheckoutInfo {
        public String createAccountUrl;
        public String usernameTitle;
        public List<CheckoutStep> createCart;
    }

    public static class CheckoutStep {
        public CheckoutStepAction action;
        public CheckoutStepProcessState processState;
        public String productId;
        /**
         * Left as a raw Gson JsonElement, so this class fixes no shape for it; whoever reads a
         * step has to decide how to interpret it for the step's action.
         */
        public com.google.gson.JsonElement parameters;
    }

    /**
     * Action kinds a CheckoutStep can carry.
     */
    public enum CheckoutStepAction {
        GotoUrl,
        ExecuteJavascript,
        ExecuteLoginJavascript,
        WaitForUrl,
        SetVariableFromJavascript
    }

    public enum CheckoutStepProcessState {
        Connecting,
        Authenticating,
        Cleaning,
        SelectingStore,
        Adding,
        Finishing
    }

    /**
     * One int per collection, named after the wrappers that carry a hash field (ActiveRecipes,
     * FavoriteItems, Items, ItemLists, Stores), plus a RecipeBoxInfo with its own count and time.
     */
    public static class DataIndicators {
    	public int activeRecipesHash;
    	public int favoriteItemsHash;
    	public int hash;
    	public int itemsHash;
    	public int itemListsHash;
    	public int storesHash;
    	public RecipeBoxInfo recipeBoxInfo;
    }

    public static class FavoriteItem {
    	public String text;
        public String matchingItemText;
    }

    public static class FavoriteItems {
        public int hash;
        public List<FavoriteItem> list = new ArrayList<>();
    }

    public static class Feedback {
    	public String os;
    	public String osVersion;
    	public String packageName;
    	public String appVersionCode;
    	public String appVersionName;
    	public String device;
    	public String text;
    	public String email;
    	public boolean canContact;
    	public FeedbackContext context;
    }

    /**
     * Context values for Feedback.
     */
    public enum FeedbackContext {
        Manual,
        Periodic,
        DeleteAccount
    }

    public static class Image {
    	public String fileExtension;
    	public byte[] bytes;
    	public String etag;
    }

    public static class ImageRef {
    	public String url;
    	public String format;
    	/**
    	 * Boxed Integers, so width and height can each be null.
    	 */
    	public Integer width;
    	public Integer height;
    }

    public enum ImageSize {
    	Original,
    	P50x50,
    	H200,
    	H300
    }

    public static class ImageUrl {
    	public String url;
    	public ImageSize imageSize;
    }

    public static class IngredientToAdd {
        public String text;
        /**
         * Selection flag for each ingredient text; ActiveRecipeIngredient names this
         * field selected instead.
         */
        public boolean isSelected;
    }

    public static class Item {
        public int id;
        public String text;
        public String searchedText;
        public boolean isChecked;
        public boolean isPermanent;
        public boolean isTaken;
        public DateTime addedAt;
        public List<String> possibleMatches;
        public String knownItemText;
        public String matchingItem;
        public String matchingItemText;
        public String placeCategory;
        public String groupedText;
        public List<Integer> activeRecipesIds;
        public int listId;
        public int storeSortIndex;
        public int manualSortIndex;
        public int groupedSortIndex;
        public int checkedAfterStart;
    }

    public enum ItemCheckedReason {
        Unknown,
        Taken,
        OutOfOrder,
        SoldOut,
        NotInThisStore,
        NotThisTime,
        Moved
    }

    public static class ItemList {
        public int id;
        public String name;
        public boolean isPrivate;
        public boolean isSharedToMe;
        public boolean isDefault;
        public int sortByStoreId;
        public ItemListSortOrder sortOrder;
        public boolean manualSortOrderIsGrouped;

        /**
         * Any widget or log line that renders an ItemList through toString shows its name, and
         * null is returned when name is unset.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public static class ItemListManualSortRequest {
    	public List<ManualSortedPlaceCategory> placeCategories;
    }

    public static class ItemListShare implements Parcelable {
        public int itemListId;
        public String itemListName;
        public List<ItemListShareInfo> shareInfos;

        /**
         * Creating the list here gives the Parcel constructor, through this(), a list for
         * readTypedList to fill, and means a new share starts with no share infos.
         */
        public ItemListShare() {
            shareInfos = new ArrayList<>();
        }

        @Override
        public int describeContents() {
            // Zero means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The order int, string, typed list must match the read order in the Parcel
            // constructor; changing one side alone makes every later field read from the wrong
            // offset.
            out.writeInt(itemListId);
            out.writeString(itemListName);
            out.writeTypedList(shareInfos);
        }

        /**
         * Android finds this through a public static final field named CREATOR when it rebuilds an
         * ItemListShare from a Parcel, for example from an Intent extra.
         */
        public static final Parcelable.Creator<ItemListShare> CREATOR = new Parcelable.Creator<ItemListShare>() {
            public ItemListShare createFromParcel(Parcel in) {
                return new ItemListShare(in);
            }

            public ItemListShare[] newArray(int size) {
                return new ItemListShare[size];
            }
        };

        public ItemListShare(Parcel in) {
            // this() runs first so that shareInfos exists before readTypedList writes into it.
            this();

            itemListId = in.readInt();
            itemListName = in.readString();

            // Each element is rebuilt by ItemListShareInfo.CREATOR, which reads the six fields
            // that ItemListShareInfo.writeToParcel wrote.
            in.readTypedList(shareInfos, ItemListShareInfo.CREATOR);
        }
    }

    public static class ItemListShareInfo implements Parcelable {
        public ItemListShareStatus status;
        public int sharedWithLoginId;
        public String sharedWithName;
        public String linkId;
        public boolean isOwner;
        public boolean sharedWithIsOwner;

        /**
         * Reads the fields in the same order writeToParcel writes them: status ordinal, login id,
         * name, link id, then the two flags. An ordinal outside the enum's range throws
         * ArrayIndexOutOfBoundsException.
         */
        public ItemListShareInfo(Parcel p) {
            // Decodes the enum by ordinal, so reordering ItemListShareStatus changes what
            // a parcel decodes to.
            status = ItemListShareStatus.values()[p.readInt()];
            sharedWithLoginId = p.readInt();
            sharedWithName = p.readString();
            linkId = p.readString();
            // Booleans travel as ints: 1 reads as true and every other value as false.
            isOwner = p.readInt() == 1;
            sharedWithIsOwner = p.readInt() == 1;
        }

        /**
         * Leaves every field at its default, status included, which stays null until it is set.
         */
        public ItemListShareInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // status must be set before parceling, because ordinal() on null throws
            // NullPointerException. With the current order, Confirmed is written as 3.
            out.writeInt(status.ordinal());
            out.writeInt(sharedWithLoginId);
            out.writeString(sharedWithName);
            out.writeString(linkId);
            out.writeInt(isOwner ? 1 : 0);
            out.writeInt(sharedWithIsOwner ? 1 : 0);
        }

        /**
         * The list form of ItemListShare depends on this creator through readTypedList.
         */
        public static final Parcelable.Creator<ItemListShareInfo> CREATOR = new Parcelable.Creator<ItemListShareInfo>() {
            public ItemListShareInfo createFromParcel(Parcel in) {
                return new ItemListShareInfo(in);
            }

            public ItemListShareInfo[] newArray(int size) {
                return new ItemListShareInfo[size];
            }
        };
    }

    /**
     * Unknown holds ordinal 0. Since ItemListShareInfo parcels the ordinal, new constants go at
     * the end, or parcels written before the change decode to other states.
     */
    public enum ItemListShareStatus {
        Unknown,
        Initiated,
        Requested,
        Confirmed
    }

    public static class ItemListShares {
        /**
         * Package-private, unlike the public hash fields of the other wrappers, so only code in
         * this package can read it directly.
         */
        int hash;
        public List<ItemListShare> list = new ArrayList<>();
    }

    public enum ItemListSortOrder {
        Unknown,
        Default,
        Date,
        Manual,
        Grouped,
        Store
    }

    public static class ItemLists {
        int hash;
        public List<ItemList> list = new ArrayList<>();
    }

    public static class ItemRef {
        public int id;
    }

    public static class ItemSearchResult {
        /**
         * Same text and matchingItemText pair as FavoriteItem.
         */
        public String text;
        public String matchingItemText;
    }

    public enum ItemSource {
        Unknown,
        Voice,
        Manual,
        AutoComplete,
        Favorite,
        Ingredient,
        Barcode
    }

    public static class Items {
        public int hash;
        public List<Item> list = new ArrayList<>();
    }

    public static class ItemsSortedByStore {
        /**
         * Both lists start empty, so a result with no ids still has two non-null lists.
         */
        public List<Integer> unknownItems = new ArrayList<>();
        public List<Integer> sortedItems = new ArrayList<>();
    }

    public static class ManualFavoriteData {
        public List<String> manualFavoriteTexts;
        public List<AutomaticFavorite> automaticFavorites;
        public boolean hideAllAutomaticFavorites;
    }

    public static class ManualSortedPlaceCategory {
    	public String id;
    	public String name;
    	public List<Integer> itemIds;
    }

    public static class Me {
    	public int hash;
    	public boolean isAdmin;
    	public boolean hasPremium;
    }

    public static class Net {
    	public int level;
    	public String id;
    }

    public static class ProductInfo {
    	public String name;
    	public String brand;
    	public ProductPrice price;
    	public String containerSize;
    	public String imageUrl;
    	public String thumbnailUrl;
    	public String description;
    	public String content;	
    	public String nutrition;
    	public String storage;
    	public String origin;
    	public String sourceUrl;
    }

    public static class ProductPrice {
    	/**
    	 * BigDecimal keeps decimal amounts exact, with no binary rounding such as 0.1 becoming
    	 * 0.1000000000000000055.
    	 */
    	public BigDecimal unitPrice;
    	public String unit;
    	public BigDecimal containerPrice;
    }

    public static class ProductSearchFacet {
        public String id;
        public String name;
        public boolean used;
    }

    public static class ProductSearchHit {
    	public String id;
    	public String name;
    	public int countNeeded;
    	public String containerSize;
    	public ProductSearchHitPrice price;
    	public String thumbnail;
    	public String brand;
    	public boolean outOfStock;
    }

    public static class ProductSearchHitPrice {
        public BigDecimal total;
        public ProductPrice productPrice;
    }

    public static class ProductSearchResult {
    	public int totalHits;
        public List<ProductSearchHit> products;
    	public String postalCode;
        public List<ProductSearchFacet> facets;
    }

    public static class Recipe {
    	public int id;
    	public DateTime createdAt;
    	public DateTime updatedAt;
    	public String title;
    	public String description;
    	public String instructions;
    	public String ingredients;
    	public String notes;
    	public String advice;
    	public int cookCount;
    	public DateTime lastCookedAt;
    	public String instructionsMarkup;
    	public String ingredientsMarkup;
    	public RecipeIngredients parsedIngredients;
    	public List<String> possibleImageUrls;
    	public List<ImageUrl> imageUrls;
    	public RecipeSource source;
    	public String portionType;
    	public int portions;
    	public String selectedPortions;
    	public RecipeSelectableYields selectableYields;
    	public int originalCookTime;
    	public int originalCookTimeSpanLower;
    	public int cookTime;
    	public int portionsSpanLower;
    	public boolean isOwn;
    	public int rating;
    	public boolean isPublic;
    	public List<Tag> tags;

    	/**
    	 * Only imageUrls gets a list here; possibleImageUrls and tags stay null until they are
    	 * assigned.
    	 */
    	public Recipe() {
    		imageUrls = new ArrayList<>();
    	}
    }

    public static class RecipeBox {
        public RecipeBoxInfo info;
        public List<RecipeInfo> recipes;

        /**
         * A new box has a zero count, a null updatedAt and no recipes, never a null info or list.
         */
        public RecipeBox() {
            info = new RecipeBoxInfo();
            recipes = new ArrayList<>();
        }
    }

    public static class RecipeBoxInfo {
        public int count;
        public DateTime updatedAt;

        /**
         * This overloads equals(Object) and does not override it, so it is used only when the
         * argument's static type is RecipeBoxInfo; collections and Objects.equals still compare by
         * identity, and hashCode is not overridden. Counts 5 and 5 with both times null give true;
         * one null and one set time give false. Joda's DateTime.equals also compares chronology,
         * so the same instant in two time zones counts as different.
         */
        public boolean equals(RecipeBoxInfo other) {
            return other != null && this.count == other.count && (
                    (this.updatedAt == null && other.updatedAt == null)
                            || (this.updatedAt != null && this.updatedAt.equals(other.updatedAt))
            );
        }
    }

    public static class RecipeInfo {
    	public int id;
    	public DateTime updatedAt;
    }

    public static class RecipeIngredient {
    	public String text;
    	public boolean isProbablyNeeded;
    }

    public static class RecipeIngredients {
    	public List<RecipeIngredient> list;

    	/**
    	 * Starts with an empty list, so a recipe with no parsed ingredients can still be iterated.
    	 */
    	public RecipeIngredients() {
    		list = new ArrayList<>();
    	}
    }

    public static class RecipeSelectableYields {
    	public String defaultYield;
    	public List<String> list;

    	/**
    	 * The list starts empty while defaultYield stays null until it is set.
    	 */
    	public RecipeSelectableYields() {
    		list = new ArrayList<>();
    	}
    }

    public static class RecipeSource {
        public String url;
        public String text;
        public String originalText;
    }

    public static class ShoppingCart {
        public String postalCode;
        public List<ShoppingCartEntry> entries;
        public List<ItemRef> ignoredItems;
        public ShoppingCartPrice price;
        public ShoppingCartDelivery delivery;

        /**
         * Both lists start empty, while price and delivery stay null until they are set.
         */
        public ShoppingCart() {
            entries = new ArrayList<>();
            ignoredItems = new ArrayList<>();
        }
    }

    public static class ShoppingCartDelivery {
        public DateTime earliestAt;
    }

    public static class ShoppingCartEntry {
        public String id;
        public ShoppingCartEntryPrice price;
        public ShoppingCartProduct product;
        public List<ItemRef> items;
        public int count;
        public ShoppingCartEntryMatchInfo matchInfo;    
    }

    public static class ShoppingCartEntryMatchInfo {
    	public ShoppingCartEntryMatchInfoReason reason;
    }

    public enum ShoppingCartEntryMatchInfoReason {
        /**
         * Gson maps these constants by name like the other enums; the one-line layout does not
         * change that.
         */
        Manual, NoProducts, NoFullMatch, NoMatchingThing, TooManyMatches, UnknownText, OutOfStock
    }

    public static class ShoppingCartEntryPrice {
        public BigDecimal total;
    }

    public static class ShoppingCartPrice {
        public String currency;
        public BigDecimal products;
        public BigDecimal discounts;
        public BigDecimal shipping;
        public BigDecimal total;
    }

    public static class ShoppingCartProduct {
    	public String id;
    	public String name;
    	public ProductPrice price;
    	public String containerSize;
    	public String thumbnail;
    	public String brand;
    	public boolean outOfStock;
    }

    public static class ShoppingComparison {
        public String postalCode;
        public List<ShoppingComparisonRetailer> retailers;
        public List<ShoppingComparisonPickupStore> pickupStores;

        /**
         * Starts with empty retailer and pickup store lists, so a comparison with no results is
         * two empty lists and not null.
         */
        public ShoppingComparison() {
            retailers = new ArrayList<>();
            pickupStores = new ArrayList<>();
        }
    }

    public enum ShoppingComparisonAspect {
        Match,
        Economy
    }

    public static class ShoppingComparisonDeliveryInfo {
        public boolean hasSlotInfo;
        public DateTime earliestSlotStart;
        public DateTime earliestSlotEnd;
        public SlotInfoMissingReason slotInfoMissingReason;
    }

    public static class ShoppingComparisonPickupStore {
        public ShoppingComparisonRetailer retailer;
        public Store store;
    }

    public static class ShoppingComparisonRetailer {
        public ShoppingComparisonRetailerInfo retailerInfo;
        public ShoppingComparisonDeliveryInfo deliveryInfo;
        public int foundCount;
        public int searchCount;
        public List<ShoppingComparisonValue> comparisonValues;
        public List<ShoppingComparisonTag> comparisonTags;
    }

    public static class ShoppingComparisonRetailerInfo {
        public String id;
        public String name;
        /**
         * These initializers repeat Java's default of false, so the three flags start false both
         * when built with new and when a field is left unset.
         */
        public boolean premium = false;
        public List<ImageRef> logo;
        public boolean unavailable = false;
        public int version;
        public boolean showAffiliateDisclaimer = false;
    }

    public enum ShoppingComparisonTag {
        BestMatch,
        LowestPrice,
        EarliestDelivery
    }

    public static class ShoppingComparisonValue {
        public ShoppingComparisonAspect aspect;
        /**
         * Boxed types, so the value and the quality can each be null, apart from the primitive
         * irrelevant flag.
         */
        public Integer valuePercent;
        public Float quality;
        public boolean irrelevant;
    }

    public enum SlotInfoMissingReason {
        Unknown,
        NotProvided,
        UpdateFailed,
        Outdated,
        NoSlotsAvailable
    }

    public static class Store {
    	public int id;
    	public String name;
    	public boolean isAddedByUser;
        /**
         * A boxed Integer, so a store can have no distance (null) rather than 0.
         */
        public Integer distance;
    }

    public static class StoreSearchResults {
        public Maybe query;
        public List<Store> stores;
    }

    public static class Stores {
        public int hash;
        public List<Store> list = new ArrayList<>();
    }

    public static class Tag {
    	public String text;
    }

    public static class UserLink {
        public String name;
        public String email;
        public String facebookId;
        public String googleId;
        public UserLinkStatus status;
        public String linkId;
        public int id;
    }

    /**
     * Values from this enum must not be turned into ItemListShareStatus by ordinal: Requested is
     * ordinal 1 here but 2 there. Matching by name pairs the three shared constants.
     */
    public enum UserLinkStatus {
        /**
         * Same states as ItemListShareStatus but without Unknown, so the ordinals differ
         * by one.
         */
        Initiated,
        Requested,
        Confirmed
    }

    public static class UserLinks {
        public int hash;
        public List<UserLink> list = new ArrayList<>();
    }

    public static class VersionInfo {
        /**
         * A plain string-to-string map; the class fixes no keys.
         */
        public Map<String, String> configuration;
        public boolean isUpgradeNecessary;
    }

    public static class VoiceMatch {
        /**
         * A boxed Float, so a match can come with no score at all.
         */
        public Float score;
        public String text;
    }
}
