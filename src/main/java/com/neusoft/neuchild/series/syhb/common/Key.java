/*
 * Holds string keys and values and integer codes that other classes read through the static fields
 * of Key. Every member is a public static final field and there are no methods, so no state
 * changes and no call order matters. Each field set from a string or int literal is a compile-time
 * constant that javac copies into the classes using it, so after changing a value every user must
 * be recompiled. NULL_STRING is the exception, because null is not a constant expression. Several
 * fields share a value, so code comparing only values cannot tell which field produced it.
 */
package com.neusoft.neuchild.series.syhb.common;

public class Key {

    public static final String KEY_PACKAGE_INDEX = "index_html";
    public static final String KEY_PACKAGE_VER = "ver";
    public static final String KEY_PACKAGE_RADIO = "radio";
    public static final String KEY_BUY_SERIES_STATE = "key_buy_series";
    public static final String KEY_BUY_SERIES_BUTTON_STATE = "key_buy_series_button_state";
    /**
     * Same text "book" as JSON_KEY_BOOK; editing one field leaves the other unchanged, so code
     * written against different fields would stop matching.
     */
    public static final String KEY_BOOK = "book";

    /**
     * Same value "book_id" as BOOK_ID further down; the two are interchangeable only while both
     * literals stay identical.
     */
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_BOOK_NAME = "book_name";
    public static final String KEY_BOOK_COVER_PATH = "book_cover_path";
    public static final String KEY_BOOK_STATE = "book_state";
    public static final String KEY_BOOK_TITLE = "book_title";
    /**
     * The value keeps a capital G; string comparison is case-sensitive, so "book_gallery" would
     * not match it.
     */
    public static final String KEY_BOOK_GALLERY = "book_Gallery";
    public static final String KEY_BOOK_SUMMARY = "book_summary";
    public static final String KEY_BOOK_PACKAGE = "book_package";
    public static final String KEY_BOOK_INDEX = "book_index";
    public static final String KEY_BOOK_PACKAGE_ID = "book_package_id";

    public static final String KEY_UI_CHANGED_MAP = "uiChangedMap";

    public static final String KEY_PAGE = "page";
    /**
     * Same "url" as JSON_KEY_URL near the end of the class.
     */
    public static final String KEY_URL = "url";

    /**
     * Same "pay_status" as JSON_KEY_PAY_STATUS.
     */
    public static final String KEY_PAY_STATUS = "pay_status";

    /**
     * Same "user_id" as JSON_KEY_USER_ID, while JSON_KEY_USERID is "userid" and JSON_KEY_UID is
     * "uid", three distinct keys.
     */
    public static final String KEY_USER_ID = "user_id";

    /**
     * Both are negative, so neither ever equals PAY_SUCCESSS, which is 0.
     */
    public static final int PAY_SYS_ERR = -2;
    public static final int PAY_NO = -8;

    /**
     * These values are Chinese text rather than ASCII; the source must be compiled with an
     * encoding that reads these characters correctly, or the literals end up as different strings.
     */
    public static final String BOOK_CLASSIFY = "分类";
    public static final String BOOK_ALL_TAG = "全部内容";
    public static final String BOOK_ALL_BRAND = "全部品牌";

    public static final String BOOK_CATEGORY_CHILD_BOOK = "童书";
    public static final String BOOK_CATEGORY_MAGAZINE = "杂志";

    public static final String BOOK_STUDY_SECTION = "book_studySection";
    /**
     * The value is "book_subject", not text matching the field name; go by the value.
     */
    public static final String BOOK_RANKING = "book_subject";

    /**
     * All five update keys end in the same "-swk" suffix, which is part of each key's text.
     */
    public static final String JSON_KEY_UPDATE_AD = "ad-swk";
    public static final String JSON_KEY_UPDATE_URL = "url-swk";
    public static final String JSON_KEY_UPDATE_VERSION = "version-swk";
    public static final String JSON_KEY_UPDATE_OVERVIEW = "overview-swk";
    public static final String JSON_KEY_UPDATE_MIN_VERSION = "minversion-swk";

    /**
     * Exact response texts; EMAIL_ERROR is "Error" with a capital E, and equals would not match
     * "error".
     */
    public static final String EMAIL_ERROR = "Error";
    public static final String EMAIL_NOT_EXISTS = "EmailNotExists";
    public static final String EMAIL_ACCOUNT_NOT_EXISTI = "AccountNotExists";
    public static final String EMAIL_SEND_SUCCESS = "SendMailSuccess";
    public static final String JSON_KEY_REGISTER_ERROR = "RegisterError";
    public static final String JSON_KEY_REGISTER_SUCCESS = "RegisterSuccess";
    public static final String JSON_KEY_ACCOUNT_EXITS = "AccountExists";

    /**
     * The field name says account, but the key text is "username".
     */
    public static final String JSON_KEY_ACCOUNT = "username";
    public static final String JSON_KEY_PASSWORD = "password";
    public static final String JSON_KEY_OLD_PASSWORD = "oldpwd";
    public static final String JSON_KEY_NEW_PASSWORD = "newpwd";
    public static final String JSON_KEY_MOBILE = "mobile";

    public static final String RESULT = "result";

    /**
     * Includes its leading dot, so it can be appended to a base name or tested with endsWith as it
     * stands.
     */
    public static final String DATA_TYPE_YGB = ".ygb";

    /**
     * Two spellings of a zero price; under String.equals "0.00" and "0" differ from each other,
     * and a form such as "0.0" matches neither.
     */
    public static final String FREE_PRICE = "0.00";
    public static final String FREE_PRICE_N = "0";

    public static final String SHARE_BLOG = "share_blog";
    public static final String BOOK_PREFERENCE = "book_preference";
    public static final String BOOK_PREFERENCE_ID = "book_preference_id";
    public static final String BOOK_CATEGORY = "book_category";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_SUGGEST = "推荐";
    public static final String BOOK_RANK = "排行";

    public static final String SP_KEY_UUID = "book_uuid";

    /**
     * The four-character text "null", not a null reference; NULL.equals(x) is false when x is
     * null, and NULL_STRING is the real null.
     */
    public static final String NULL = "null";

    /**
     * A null reference; calling a method on it throws NullPointerException, and it is not inlined
     * into other classes as the literal constants are.
     */
    public static final String NULL_STRING = null;

    /**
     * NULL_INT and YEAR_NULL are both -1, the same number as NO_BOUGHT_BOOK, NO_COLLECT_BOOK and
     * IS_NO_COLLECTED, so an int comparison cannot tell these apart.
     */
    public static final int NULL_INT = -1;

    public static final int YEAR_NULL = -1;

    public static final int MIN_BOOK_COUMENT = 10;

    /**
     * String flags compared as text: "-1" here is a String and never equals the int NULL_INT, even
     * though both read as -1.
     */
    public static final String IS_HOMEPAGE_BOOK = "1";
    public static final String IS_NOT_HOMEPAGE_BOOK = "-1";

    public static final String SP_KEY_VERSION = "key_version";
    public static final String SP_KEY_NEW_VERSION = "key_new_version";
    public static final String SP_KEY_PRICE = "key_price";

    public static final String JSON_KEY_BOOK = "book";
    public static final String JSON_KEY_PROPOSALRANK = "proposalrank";
    public static final String JSON_KEY_COMMENT_TRANK = "commentrank";
    /**
     * Same "commentnum" as SP_KEY_BOOK_COMMENT_NUM further down.
     */
    public static final String JSON_KEY_BOOK_COMMENT_NUM = "commentnum";
    public static final String JSON_KEY_TOTAL_NUM = "totalnum";
    /**
     * Same "id" as JSON_KEY_MSG_BOOK_ID.
     */
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_GRADE = "grade";
    public static final String JSON_KEY_CAT_ID = "cateid";
    public static final String JSON_KEY_PUBLISHER = "publisher";
    public static final String JSON_KEY_DEFAULT = "default";
    public static final String JSON_KEY_AGES_FROM = "ages_from";
    public static final String JSON_KEY_AGES_TO = "ages_to";
    public static final String JSON_KEY_PRICE = "price";
    public static final String JSON_KEY_BOUGHTMODE = "boughtmode";
    public static final String JSON_KEY_PURCHASED = "purchased";

    public static final String JSON_KEY_BUNDLE_GOODS_NUM = "bundle_goods_num";
    public static final String JSON_KEY_BUNDLES = "bundles";
    public static final String JSON_KEY_BUNDLE_ID = "bundle_id";
    public static final String JSON_KEY_YEAR = "year";
    public static final String JSON_KEY_TIME = "time";
    public static final String JSON_KEY_COVER = "cover";
    public static final String JSON_KEY_GALLERY = "gallery";
    public static final String JSON_KEY_TAGS = "tags";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_FILE = "file";
    public static final String JSON_KEY_AUTHOR = "author";
    public static final String JSON_KEY_LANGUAGE = "language";
    public static final String JSON_KEY_RECOMMEND = "recommend";
    public static final String JSON_KEY_SUBJECT = "subject";
    /**
     * The value is "ages_text", separate from the "ages_from" and "ages_to" pair above.
     */
    public static final String JSON_KEY_AGES = "ages_text";
    /**
     * JSON_KEY_TYEP below holds the same "type".
     */
    public static final String JSON_KEY_TYPE = "type";
    public static final String JSON_KEY_CHILD_CATE = "childcate";
    public static final String JSON_KEY_IS_BUNDLE = "is_bundle";
    public static final String JSON_KEY_LAST_TIME = "lasttime";
    public static final String JSON_KEY_CODE = "code";
    public static final String JSON_KEY_ANONYMOUS = "anonymous";
    public static final String JSON_KEY_PUBLISHER_ID = "publisher_id";
    public static final String JSON_KEY_PUBLISHER_SHORT_NAME = "publisher_short_name";
    public static final String JSON_KEY_PUBLISHER_NAME = "publisher_name";
    public static final String JSON_KEY_PAY_STATUS = "pay_status";

    public static final String JSON_KEY_SERIES_ID = "seriesid";
    public static final String JSON_KEY_GOODS_ID = "goodsid";
    public static final String JSON_KEY_GOODS_NAME = "goods_name";
    public static final String JSON_KEY_ORDERINFO = "orderinfo";
    public static final String JSON_KEY_PAY_ID = "payid";

    public static final String JSON_KEY_BUNDLE = "bundle";
    public static final String JSON_KEY_PACKAGES = "packages";

    public static final String JSON_KEY_IMG = "img";
    public static final String JSON_KEY_SCOPE = "scope";
    public static final String JSON_KEY_FILE_SIZE = "file_size";
    public static final String JSON_KEY_FILE_EXT = "file_ext";
    public static final String JSON_KEY_FILE_URL = "file_url";
    public static final String JSON_KEY_VALUES = "values";

    public static final String JSON_KEY_INFO = "info";
    public static final String JSON_KEY_TYEP = "type";
    public static final String JSON_KEY_MAC_ADDRESS = "mac_address";
    public static final String JSON_KEY_LOGO_URL = "logourl";
    public static final String JSON_KEY_PUBDATE = "pubdate";
    public static final String JSON_KEY_PUBDATETAILDATE = "pubdetaildate";
    public static final String JSON_KEY_FILEUPDATETIME = "fileupdatetime";
    public static final String JSON_KEY_UPDATETIME = "updatetime";
    public static final String JSON_KEY_PACKAGENAME = "packagename";
    /**
     * Same "downloadnum" as JSON_KEY_DOWNLOAD_NUM.
     */
    public static final String JSON_KEY_DOWNLOADNUM = "downloadnum";
    public static final String JSON_KEY_BOOK_INFO = "book_info";
    public static final String JSON_KEY_GOODS_INFO = "goods_info";
    public static final String JSON_KEY_COUPON_INFO = "coupon_info";
    /**
     * Holds plain "status", while JSON_KEY_STATUS and JSON_KEY_STATUS_CODE both hold "statuscode".
     */
    public static final String JSON_KEY_COUPON_STATUS = "status";
    public static final String JSON_KEY_COUPON_GOODS_ID = "goods_id";
    public static final String JSON_KEY_COUPON_CAT_ID = "cat_id";
    public static final String JSON_KEY_SERIES = "series";
    public static final String JSON_KEY_PACKAGES_ID = "packages_id";
    public static final String JSON_KEY_PACKAGES_NAME = "packages_name";
    public static final String JSON_KEY_APP_LOGIN = "app_login";
    public static final String JSON_KEY_EMAIL = "email";
    public static final String JSON_KEY_EXCHANGE_RATE = "exchange_rate";
    public static final String JSON_KEY_TARGET_ID = "target_id";

    public static final String JSON_KEY_AD = "ad";
    public static final String JSON_KEY_SERIES_LOGO_URL = "series_logo_url";
    public static final String JSON_KEY_VALUE = "value";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_GOODS = "goods";
    public static final String JSON_KEY_CASH_COUPON = "cash_coupon";
    public static final String JSON_KEY_USER_TRUENAME = "user_truename";
    public static final String JSON_KEY_TYPENAME = "typename";
    /**
     * Holds the short "desc"; JSON_KEY_AD_DESCRIPTION holds the full "description".
     */
    public static final String JSON_KEY_DESCRIPTION = "desc";

    public static final String JSON_KEY_AD_DESCRIPTION = "description";
    /**
     * Holds "adId" with a capital I, which differs from JSONG_KEY_AD_ID ("adid") under
     * case-sensitive comparison.
     */
    public static final String JSON_KEY_AD_ID = "adId";
    public static final String JSON_KEY_LINKURL = "linkurl";
    public static final String JSON_KEY_ADD_TIME = "addtime";
    public static final String JSON_KEY_STATUS_CODE = "statuscode";
    /**
     * Holds camel-case "bookId"; KEY_BOOK_ID is "book_id" and JSON_KEY_NOSERIES_BOOK_ID is
     * "bookid", three distinct keys.
     */
    public static final String JSON_KEY_BOOK_ID = "bookId";

    public static final String JSON_KEY_GOODS_PRICE = "goods_price";
    public static final String JSON_KEY_CATEGORY_NAME = "category_name";
    public static final String JSON_KEY_NUM = "num";
    public static final String JSON_KEY_PUBCOMPANY = "pubcompany";
    public static final String JSON_KEY_PUBLISHERS = "publishers";
    public static final String JSON_KEY_RECOMMENDATIONS = "recommendations";
    public static final String JSON_KEY_RECOMMENDATION = "recommendation";
    public static final String JSON_KEY_TEXT = "text";
    public static final String JSON_KEY_CHAPTER = "chapter";
    public static final String JSON_KEY_CHAPTER_ID = "chapterid";
    /**
     * The CHARPTER field names hold values spelled "chapter..."; go by the value.
     */
    public static final String JSON_KEY_CHARPTER_PRICE = "chapterprice";
    public static final String JSON_KEY_CHARPTER_NAME = "chaptername";
    public static final String JSON_KEY_CHARPTER_IMG = "chapterimg";
    public static final String JSON_KEY_CHARPTER_url = "chapterurl";
    public static final String JSON_KEY_CONDITION = "conditions";
    public static final String JSON_KEY_CONDITION_NAME = "conditionname";
    public static final String JSON_KEY_ORIENTATION = "orientation";
    public static final String JSON_KEY_CONTENT = "content";
    public static final String JSON_KEY_COMMENT = "comment";
    public static final String JSON_KEY_SERIES_NAME = "seriesname";
    /**
     * The two series-name keys differ only by the underscore: "seriesname" and "series_name".
     */
    public static final String JSON_KEY_SERIES_NAME_1 = "series_name";
    public static final String JSON_KEY_SERIES_LOGO = "series_logo";
    public static final String JSON_KEY_TIME_FROM = "time_from";
    public static final String JSON_KEY_TIME_TO = "time_to";

    /**
     * Same "search_condition" as SP_KEY_BOOK_CATEGORY_SEARCH_CONDITION.
     */
    public static final String JSON_KEY_SEARCH_CONDITION = "search_condition";
    public static final String JSON_KEY_ORDER_AMOUNT = "order_amount";
    public static final String JSON_KEY_ORIGINAL_PRICE = "original_price";
    /**
     * The field name is spelled differently, but the key text is "invite_code".
     */
    public static final String JSON_KEY_INVAIT_CODE = "invite_code";
    public static final String JSON_KEY_BALANCE = "balance";
    public static final String JSON_KEY_COUPON = "coupon";

    public static final String JSON_KEY_SIZE = "size";
    public static final String JSON_KEY_SHORT_NAME = "short_name";
    public static final String JSON_KEY_COLLECTION_NUM = "collectionnum";
    public static final String JSON_KEY_IMAGE = "image";
    public static final String JSON_KEY_GOODS_FILES = "goods_files";
    public static final String JSON_KEY_SORT_ORDER = "sort_order";

    public static final String JSON_KEY_FREE_TAG = "free_tag";

    public static final String JSON_KEY_ERROR = "error";
    public static final String JSON_KEY_USER_ID = "user_id";
    public static final String JSON_KEY_USER_ACCOUNT = "user_account";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_IN_USE_FROM = "in_use_from";
    public static final String JSON_KEY_IN_USE_TO = "in_use_to";
    public static final String JSON_KEY_VALID_AFTER = "valid_after";
    public static final String JSON_KEY_VALID_BEFORE = "valid_before";

    /**
     * Same "statuscode" as JSON_KEY_STATUS_CODE.
     */
    public static final String JSON_KEY_STATUS = "statuscode";

    public static final String JSON_KEY_BATCH_ID = "batch_id";
    public static final String JSON_KEY_BOUGHT_BOOK = "boughtbook";
    public static final String JSON_KEY_UPDATE_TIME = "update_time";
    public static final String JSON_KEY_CREATION_TIME = "creation_time";
    public static final String JSON_KEY_MODIFICATION_TIME = "modification_time";
    public static final String JSON_KEY_CREATION_DATE = "creation_date";
    public static final String JSON_KEY_IMAGE_URL = "image_url";

    public static final String JSON_KEY_CURRENT_TIME = "currenttime";
    public static final String JSON_KEY_START_TIME = "starttime";
    public static final String JSON_KEY_END_TIME = "endtime";

    public static final String JSON_KEY_IMG_URL = "img_url";

    public static final String JSON_KEY_ORDERED_NUM = "orderednum";
    public static final String JSON_KEY_ORDER_ID = "orderid";
    public static final String JSON_KEY_ORIGINAL_URL = "original_url";

    public static final String JSON_KEY_UID = "uid";

    public static final String JSON_KEY_SIGN = "sign";
    public static final String JSON_KEY_DOWNLOAD_NUM = "downloadnum";
    public static final String JSON_KEY_TYPE_CODE = "type_code";
    public static final String JSON_KEY_EXTERNAL_URL = "external_url";

    /**
     * The values 0 to 4 equal the KEY_BOUGHT_MODE_* values pairwise in declaration order, from
     * NONE (0) through BOTH (4), so an int from one group also compares equal to a field of the
     * other.
     */
    public static final int BOOK_BUY_NO = 0;
    public static final int BOOK_BUY_YES = 1;
    public static final int BOOK_BUY_YES_FREE = 2;
    public static final int BOOK_BUY_YES_SUBSCRIBE = 3;
    public static final int BOOK_BUY_YES_BOUGHT_AND_SUBSCRIBE = 4;

    /**
     * BOTH is 3, the bitwise OR of 1 and 2, so (value & BOOK_ORIENTATION_VERTICAL) != 0 holds for
     * VERTICAL and BOTH; equality tests treat all three as distinct.
     */
    public static final int BOOK_ORIENTATION_VERTICAL = 1;
    public static final int BOOK_ORIENTATION_HORIZONTAL = 2;
    public static final int BOOK_ORIENTATION_BOTH = 3;

    public static final String JSON_KEY_NOSERIES_LOGO = "noseries_logo";
    public static final String JSON_KEY_IMG_ORIGINAL = "img_original";

    public static final String JSON_KEY_EXT = "ext";

    public static final String JSON_KEY_THUMBNAIL_URL = "thumbnail_url";
    public static final String JSON_KEY_THUMB = "thumb";
    public static final String JSON_KEY_THUMB_URL = "thumb_url";

    public static final String JSON_KEY_PUBLISHING_TIME = "publishing_time";
    public static final String JSON_KEY_NOSERIES_BOOK_ID = "bookid";
    public static final String JSON_KEY_NOSERIES_LOGO_URL = "noseries_logo_url";
    public static final String SP_KEY_BOOK_STORE = "book_store";
    public static final String SP_KEY_BOOK_CATEGORY_UPDATE = "book_category_update_time";
    public static final String SP_KEY_BOOK_UPDATE_TIME = "book_update_time";
    //updateType
    public static final int UPDATE_TYPE_BOOK_DOWNLOAD_NUM = 0;
    /**
     * The values 0 and 1 are the same numbers as NO_UPDATE_DATA/UPDATE_DATA and
     * SHARE_SINA/SHARE_TENCENT; only the field used tells them apart.
     */
    public static final int UPDATE_TYPE_BOOK_COLLECTION_NUM = 1;

    public static final String SP_KEY_LOGO_UPDATE_TIME = "logo_update_time";
    public static final String SP_KEY_AD_UPDATE_TIME = "ad_update_time";
    public static final String SP_KEY_BOOK_CATEGORY_SEARCH_CONDITION = "search_condition";

    /**
     * IS_NO_COLLECTED and NO_COLLECT_BOOK are both -1, and COLLECT_BOOK is 1.
     */
    public static final int IS_NO_COLLECTED = -1;
    public static final int COLLECT_BOOK = 1;

    public static final int LIE = 1;

    public static final int SHARE_SINA = 0;
    public static final int SHARE_TENCENT = 1;

    /**
     * Neither flag is 0, so an int left at its default of 0 matches neither BOUGHT_BOOK nor
     * NO_BOUGHT_BOOK.
     */
    public static final int BOUGHT_BOOK = 1;
    public static final int NO_BOUGHT_BOOK = -1;

    public static final int NO_COLLECT_BOOK = -1;

    public static final int EDGE = 5;

    public static final int KEY_BOUGHT_MODE_NONE = 0;
    public static final int KEY_BOUGHT_MODE_RIGHTNOW = 1;
    public static final int KEY_BOUGHT_MODE_FREE = 2;
    public static final int KEY_BOUGHT_MODE_SUBSCRIBE = 3;
    public static final int KEY_BOUGHT_MODE_BOTH = 4;

    public static final int PAY_SUCCESSS = 0;

    public static final String JSON_KEY_MESSAGENUM = "messagenum";

    public static final String JSON_KEY_MSG_ID = "messageid";

    public static final int NO_UPDATE_DATA = 0;
    public static final int UPDATE_DATA = 1;

    public static final String JSON_KEY_MSG_BOOK_ID = "id";
    public static final String JSON_KEY_MSG = "message";
    public static final int PROGRESS_MAX_SIZE = 100;
    public static final String SP_KEY_MSG_NUM = "msgnum";
    public static final String SP_KEY_MSG_UPDATE_TIME = "msg_update_time";
    public static final int HANG = 0;

    /**
     * Download states run from 1 to 7, so an int still at 0 matches none of them.
     */
    public static final int DOWNLOAD_OVER = 1;
    public static final int DOWNLOAD_PAUSE = 2;
    public static final int DOWNLOAD_STOP = 3;
    public static final int DOWNLOAD_NO = 4;
    public static final int DOWNLOADING = 5;
    public static final int CONTINUE_DOWNLOADING = 6;
    public static final int DOWNLOAD_ERROR = 7;
    /**
     * UPDATE is 5, the same as DOWNLOADING and REQUEST_NEEDUPDATE; Java rejects duplicate case
     * labels, so one switch cannot list UPDATE alongside either of them.
     */
    public static final int UPDATE = 5;

    public static final String JSONG_KEY_AD_LASTTIME = "last_update_time";
    public static final String JSONG_KEY_AD_ID = "adid";
    public static final String SP_KEY_LASTTIME_CHILD_BOOK = "lasttime_childbook";
    public static final String SP_KEY_LASTTIME_MAGAZINE = "lasttime_magazine";
    public static final String SP_KEY_LASTTIME_AD = "lasttime_ad";
    /**
     * Holds "lasttime_comment"; the count key on the next line is "commentnum", shared with
     * JSON_KEY_BOOK_COMMENT_NUM.
     */
    public static final String SP_KEY_BOOK_COMMENT = "lasttime_comment";
    public static final String SP_KEY_BOOK_COMMENT_NUM = "commentnum";
    public static final String JSON_KEY_USERID = "userid";
    public static final String SP_KEY_DOWNLOAD_NUM_TIME = "download_num_time";
    public static final String JSON_KEY_URL = "url";
    public static final String SP_KEY_SERIES_PRICE = "series_price";

    public static final String SP_KEY_SERIES_PRICE_TIMESTAMP = "key_series_price_timestamp";

    /**
     * REQUEST_OVERTIMES and REQUEST_NO_BOOK are both 1, so a returned 1 cannot be told apart by
     * value and a switch cannot list both; no field in this group is 4.
     */
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_OVERTIMES = 1;
    public static final int REQUEST_NO_BOOK = 1;
    public static final int REQUEST_OTHERS = 2;
    public static final int REQUEST_FAILED = 3;
    public static final int REQUEST_NEEDUPDATE = 5;
}
