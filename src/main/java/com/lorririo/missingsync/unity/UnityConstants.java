/*
 * Defines the fixed text of a sync protocol: four ready-made JSON response bodies, and the key
 * names and enumerated values for responses, device info, calendar items, notes, tasks, contacts,
 * groups, call logs and SMS logs. The class has no methods and no mutable state, and every member
 * is a public static final String that other code can only read. Each member is a compile-time
 * constant, which Java copies into every class that refers to it, so a changed value reaches those
 * classes only after they are recompiled. A few constants are defined by reference to others, and
 * many unrelated constants share the same text.
 */
package com.lorririo.missingsync.unity;

/**
 * Unity protocol constants that are shared by sync plugins and the internal driver code.
 * 
 * Changes in this API can break backwards compatibility, so be careful introducing new
 * fields in this class.
 */
public final class UnityConstants {

    /** Any string constants returned need to go in this format. */
	public static final String UNITY_SUCCESS = "{ \"result\": \"\"}";

    /** (Constant) The successful response when we need to get additional data. */
    public static final String UNITY_SUCCESS_MORE = "{ \"result\": { \"more_cookie\": \"1\" } }";

    /** (Constant) The successful response when a Boolean operation is true. */
    public static final String UNITY_SUCCESS_TRUE = "{ \"result\": \"TRUE\"}";

    /** (Constant) The successful response when a Boolean operation is false. */
    public static final String UNITY_SUCCESS_FALSE = "{ \"result\": \"FALSE\"}";

    /** An empty field cannot be nil. It must be blank. */
    public static final String kXMLEmptyValue = "";

	/** This is the current version of the Unity/IHPv2 protocol. */
	public static final String kUnityProtocolVersion = "1";
	
	// Element Tags
	public	static final String	kReadFileUseMARF					= "use_marf_if_possible";

	public	static final String	kXMLResponse						= "response";
	/**
	 * "result" is the same key that the UNITY_SUCCESS, UNITY_SUCCESS_MORE, UNITY_SUCCESS_TRUE and
	 * UNITY_SUCCESS_FALSE literals spell out. Those literals do not refer to this constant, so
	 * renaming it here leaves them unchanged, and the two have to be edited together to stay in
	 * step.
	 */
	public	static final String	kXMLMainResult						= "result";
	/**
	 * Error, warning and fatal are three distinct strings. A check against one of them never
	 * matches either of the others.
	 */
	public	static final String kXMLResponseError					= "error";
	public	static final String kXMLResponseWarning					= "warning";
	public	static final String kXMLResponseFatal					= "fatal";
	
	/**
	 * Its text "note" equals kNoteTag, kSTNotesContentTag, kSTTasksContentTag and kContactNoteTag.
	 * Code that dispatches on the raw string alone cannot tell these apart.
	 */
	public	static final String XMLResponseNote						= "note";
	
	public	static final String	kXMLField							= "field";
	public	static final String	kXMLRecord							= "record";
	public	static final String kXMLResultEntry						= "entry";
	public	static final String kXMLDatabaseID						= "database";
	/**
	 * "time" is also the text of kCallLogTime and kSMSLogTime.
	 */
	public	static final String kXMLTime							= "time";
	public	static final String kXMLProtocolRevision				= "rev";
	
	/**
	 * Six constants here have the text "id": kXMLIDListTag, kXMLFieldIDTag, kXMLRecordIDTag,
	 * kXMLFieldID, kXMLRecordID and kXMLDeviceInfoDeviceID. String.equals treats them as one key.
	 * Because they are equal constant expressions, putting two of them as case labels in one
	 * switch statement is a compile error.
	 */
	public	static final String	kXMLIDListTag						= "id";
	/**
	 * kXMLFieldTypeTag and kXMLTypeTag are both "type". kSTNotesTypeTag, kContactDateTypeTag,
	 * kCallLogType and kSMSLogType carry the same text.
	 */
	public	static final String	kXMLFieldTypeTag					= "type";
	/**
	 * kXMLCustomLabelTag and kXMLFieldLabelTag are both "label".
	 */
	public	static final String	kXMLCustomLabelTag					= "label";
	public	static final String	kXMLTypeTag							= "type";
	
	/**
	 * Defined by reference, so kXMLFieldTag always holds whatever kXMLField holds. kXMLRecordTag
	 * and kXMLRecord are linked the same way. Editing the source constant changes both names at
	 * once.
	 */
	public	static final String	kXMLFieldTag						= kXMLField;
	public	static final String	kXMLFieldValueTag					= "value";
	public	static final String kXMLFieldIDTag						= "id";
	/**
	 * "of" is shared by kXMLFieldOfTag, kXMLRecordOfTag and, through its alias,
	 * kXMLRecordClassTag.
	 */
	public	static final String	kXMLFieldOfTag						= "of";
	public	static final String kXMLFieldLabelTag					= "label";

	public	static final String kXMLRecordTag						= kXMLRecord;
	public	static final String kXMLRecordIDTag						= "id";
	public	static final String	kXMLRecordOfTag						= "of";
	/**
	 * Alias of kXMLRecordOfTag, so its value is "of" and follows any change made there.
	 */
	public	static final String	kXMLRecordClassTag					= kXMLRecordOfTag;
	
	/**
	 * kXMLSymbianPreferredFlag has the same text "pref" as kContactPrefFieldTag.
	 */
	public	static final String kXMLSymbianFlagsTag					= "symflags";
	public	static final String kXMLSymbianPreferredFlag			= "pref";
	
	public	static final String	kXMLFieldID							= "id";
	public	static final String	kXMLRecordID						= "id";
	/**
	 * "uid" is also the text of kSTCalendarComponentUIDTag.
	 */
	public	static final String	kUnityID							= "uid";

	/** A cookie must be returned when all records/fields haven't been sent
	 *  at a time. 
	 */
	public	static final String kXMLCookie							= "cookie";
	/**
	 * Concatenation of constants is still a compile-time constant. "cookie" + "_key" gives
	 * "cookie_key", and the next line gives "more_" + "cookie" = "more_cookie". Changing
	 * kXMLCookie renames both.
	 */
	public	static final String	kXMLCookieKey						= kXMLCookie + "_key";
	/**
	 * "more_cookie" also appears, written out with the value "1", inside the UNITY_SUCCESS_MORE
	 * literal. That literal does not refer to this constant, so the two only agree while both are
	 * edited together.
	 */
	public	static final String	kXMLMoreCookie						= "more_" + kXMLCookie;
	
	/** A hash value helps determine when something has changed based on the 
	 *  data that it holds, either its de-serialized JSON data, or other means.
	 */
	public	static final String	kXMLHashValue						= "hash";

	// Recognized Fields in Records
	
	public	static final String	kXMLDeviceInfoDeviceID				= "id";
	/**
	 * "name" is also the text of kGroupNameTag and kContactNameTag.
	 */
	public	static final String	kXMLDeviceInfoDeviceName			= "name";
	public	static final String kXMLDeviceInfoBuildType				= "build_type";
	public	static final String kXMLDeviceInfoBrand					= "brand";
	public	static final String kXMLDeviceInfoModel					= "model";
	public	static final String	kXMLDeviceInfoGoGadgetGUID			= "gg_guid";
	public	static final String	kXMLDeviceInfoManufacturer			= "manufacturer";
	
	public	static final String	kXMLDeviceInfoProduct				= "product";
	public	static final String	kXMLDeviceInfoAccountEmail			= "account_email";
	public	static final String	kXMLDeviceInfoAccountName			= "account_name";
	public	static final String	kXMLDeviceInfoAccountPassword		= "account_password";
	/**
	 * "user" is also the text of kContactIMUserTag.
	 */
	public	static final String	kXMLDeviceInfoUserName				= "user";
	public	static final String	kXMLDeviceInfoSupportsCompression	= "supports_compression";
	/**
	 * The device keys mix styles. Most are lower snake_case, but kXMLDeviceClientBuildNumber,
	 * kXMLDeviceOSVersion, kXMLDeviceApplicationIdentifier and kXMLPluginIdentifiersToSync are
	 * camelCase, and kXMLDeviceSupportsMARF is upper case. String.equals is case-sensitive, so
	 * each key matches only as written.
	 */
	public	static final String	kXMLDeviceClientBuildNumber			= "deviceClientBuild";
	public	static final String kXMLDeviceOSVersion					= "OSVersion";
	
	public	static final String kXMLDeviceApplicationIdentifier		= "deviceApplicationIdentifier";
    public	static final String kXMLPluginIdentifiersToSync			= "pluginIdentifiersToSync";
    public  static final String kXMLDeviceSupportsMARF              = "MARF";
    public  static final String kXMLDevicePlatform                  = "platform";
	
	/**
	 * These are upper case, the same as the TRUE and FALSE written into UNITY_SUCCESS_TRUE and
	 * UNITY_SUCCESS_FALSE. A comparison with equals against "true" fails, while equalsIgnoreCase
	 * matches.
	 */
	public	static final String	kXMLTrue							= "TRUE";
	public	static final String	kXMLFalse							= "FALSE";
	
	/** Command that gets the device info. */
	public	static final String	kXMLCommandGetDeviceInfo			= "GET_DEVICE_INFO";
	
	// Device Tags
	public	static final String	kSTDeviceParentRecordId				= "device_parent_record_id";
	
	// Event Tags
	public	static final String kEventSTDateTimeTimezone			= "tzone";
	/**
	 * "tzone" and "utc" are the event date-time keys here. kSTDateTimeIsDateOnly and
	 * kSTDateTimeIsFloating, further down, add "date-only" and "float".
	 */
	public	static final String kEventSTDateTimeUTC					= "utc";
		
	// Standard iCal definitions
	public	static final String kSTUUIDTag							= "uuid";
	public	static final String	kSTDateTimeTag							= "datetime";
	public	static final String	kSTCalendarTag							= "calendar";
	/**
	 * For events, to-dos and alarms, the list tag is the item tag plus a trailing s:
	 * vevents/vevent, vtodos/vtodo and valarms/valarm. kSTCalendarJournalTag is the singular
	 * "vjournal".
	 */
	public	static final String	kSTCalendarEventsTag					= "vevents";
	public	static final String	kSTCalendarToDosTag						= "vtodos";
	public	static final String	kSTCalendarJournalTag					= "vjournal";
	
	/**
	 * Five of the six calendar property keys carry the "x-wr-" prefix. kSTCalendarColorTag is the
	 * plain "color".
	 */
	public	static final String	kSTCalendarNameTag						= "x-wr-calname";
	public	static final String	kSTCalendarDescriptionTAg				= "x-wr-caldesc";
	public	static final String	kSTCalendarTimeZoneTag					= "x-wr-timezone";
	public	static final String kSTCalendarColorTag						= "color";
	public	static final String	kSTCalendarUIDTag						= "x-wr-relcalid";
	public	static final String	kSTCalendarReadOnlyTag					= "x-wr-readonly";
	
	/**
	 * Keys with the "x-ms-" prefix appear here, at kSTCalendarComponentCalendarIDTag and at
	 * kSTAlarmTriggerTypeTag. They match only in this exact lower case.
	 */
	public	static final String	kSTEventAllDayDurationTag				= "x-ms-all-day-duration";
	public	static final String kSTEventAllDayTag						= "x-ms-all-day";
	public	static final String	kSTEventTag								= "vevent";
	
	/**
	 * Event status values. "cancelled" equals kSTCalendarToDoCancelledTag, so a status string
	 * alone does not tell an event from a to-do. "confirmed" and "tentative" appear only among the
	 * event values.
	 */
	public	static final String	kSTCalendarConfirmedEventTag			= "confirmed";
	public	static final String	kSTCalendarEventTentativeTag			= "tentative";
	public	static final String	kSTCalendarEventCancelledTag			= "cancelled";
	
	public	static final String kSTCalendarComponentCalendarIDTag		= "x-ms-calendar-id";
	public	static final String	kSTCalendarComponentUIDTag				= "uid";
	public	static final String	kSTCalendarComponentDateStampTag		= "dtstamp";
	public	static final String	kSTCalendarComponentLastModTag			= "last-mod";
	public	static final String	kSTCalendarComponentCreatedTag			= "created";
	/**
	 * "dtstart" is also the text of kSTRecurrenceStartTag. "dtend" on the next line equals
	 * kSTTasksDueDateTag.
	 */
	public	static final String	kSTCalendarComponentStartTag			= "dtstart";
	public	static final String	kSTCalendarComponentEndTag				= "dtend";
	/**
	 * "summary" is shared with kSTAlarmSummaryTag, kSTNotesTitleTag and kSTTasksTitleTag.
	 * "description" further down is shared with kSTAlarmDescriptionTag.
	 */
	public	static final String	kSTCalendarComponentSummaryTag			= "summary";
	public	static final String	kSTCalendarComponentGeoTag				= "geo";
	public	static final String	kSTCalendarComponentLocationTag			= "location";
	public	static final String	kSTCalendarComponentOrganizerTag		= "organizer";
	public	static final String	kSTCalendarComponentDescriptionTag		= "description";
	/**
	 * "class" is the key. Its lowercase value strings "public", "private" and "confidential" are
	 * declared after the recurrence keys.
	 */
	public	static final String	kSTCalendarComponentClassificationTag	= "class";
	/**
	 * "priority" is also the text of kSTTasksPriorityTag.
	 */
	public	static final String	kSTCalendarComponentPriorityTag			= "priority";
	public	static final String	kSTCalendarComponentSequenceTag			= "seq";
	public	static final String	kSTCalendarComponentTransportTag		= "transp";
	/**
	 * "status" is shared with kSTTasksStatusTag, kCallLogStatus and kSMSLogStatus. "duration" on
	 * the next line is shared with kSTAlarmDurationTag, kCallLogDuration and kSMSLogDuration.
	 */
	public	static final String	kSTCalendarComponentStatusTag			= "status";
	public	static final String	kSTCalendarComponentDurationTag			= "duration";
	/**
	 * "url" is also the text of kSTTasksURLTag and kContactURLTag.
	 */
	public	static final String	kSTCalendarComponentURLTag				= "url";
	public	static final String	kSTCalendarComponentRecurrenceIDTag		= "recurrence-id";
	/**
	 * "parent" is also the text of kContactAssociateTypeParent.
	 */
	public	static final String	kSTCalendarComponentParentTag			= "parent";
	
	/**
	 * "attendee" equals kSTAlarmAttendeeTag, and kSTAttendeeOrganizerTag below equals
	 * kSTCalendarComponentOrganizerTag ("organizer").
	 */
	public	static final String	kSTAttendeeTag							= "attendee";
	public	static final String	kSTAttendeeListTag						= "attendees";
	
	public	static final String	kSTAttendeeOrganizerTag					= "organizer";
	public	static final String	kSTAttendeeMailToTag					= "mailto";
	
	/**
	 * kSTRecurrenceTag and kSTRecurrenceListTag are both "recur", so the string alone cannot tell
	 * a recurrence list from one of its items.
	 */
	public	static final String	kSTRecurrenceTag						= "recur";
	public	static final String	kSTRecurrenceListTag					= "recur";
	public	static final String	kSTRecurrenceRuleTag					= "rrule";
	public	static final String	kSTRecurrenceExceptionRuleTag			= "exrule";
	public	static final String	kSTRecurrenceExceptionDateListTag		= "exdate";
	/**
	 * Alias of kSTRecurrenceExceptionDateListTag, so both are "exdate" and change together.
	 */
	public	static final String	kSTRecurrenceExceptionDateTag			= kSTRecurrenceExceptionDateListTag;
	
	public	static final String	kSTRecurrenceRecurrenceDateTag			= "rdate";
	public	static final String	kSTRecurrenceUntilTag					= "until";

	/**
	 * The seven frequency values run from "yearly" down to "secondly" and are all lower case. A
	 * case-sensitive match rejects "YEARLY".
	 */
	public	static final String	kSTRecurrenceFrequencyTag				= "freq";
	public	static final String	kSTRecurrenceFrequencyYearlyTag			= "yearly";
	public	static final String	kSTRecurrenceFrequencyMonthlyTag		= "monthly";
	public	static final String	kSTRecurrenceFrequencyWeeklyTag			= "weekly";
	public	static final String	kSTRecurrenceFrequencyDailyTag			= "daily";
	
	public	static final String	kSTRecurrenceFrequencyHourlyTag 		= "hourly";
	public	static final String	kSTRecurrenceFrequencyMinutelyTag		= "minutely";
	public	static final String	kSTRecurrenceFrequencySecondlyTag		= "secondly";

	
	/**
	 * Weekday codes are two lowercase letters each: mo, tu, we, th, fr, sa and su.
	 */
	public	static final String	kSTRecurrenceWeekDayTag					= "weekday";
	public	static final String	kSTRecurrenceIntervalTag				= "interval";
	public	static final String	kSTRecurrenceWkstTag					= "wkst";
	public	static final String	kSTRecurrenceMondayTag					= "mo";
	public	static final String	kSTRecurrenceTuesdayTag					= "tu";
	public	static final String	kSTRecurrenceWednesdayTag				= "we";
	/**
	 * Although it sits among the weekday codes, its value is "dtstart", the same text as
	 * kSTCalendarComponentStartTag. Declaration order has no effect on these constants, so moving
	 * the line changes nothing.
	 */
	public		static final String	kSTRecurrenceStartTag					= "dtstart";
	public	static final String	kSTRecurrenceThursdayTag				= "th";
	public	static final String	kSTRecurrenceFridayTag					= "fr";
	public	static final String	kSTRecurrenceSundayTag					= "su";
	public	static final String	kSTRecurrenceSaturdayTag				= "sa";
	public	static final String	kSTRecurrenceByWeekNoTag				= "byweekno";
	public	static final String	kSTRecurrenceByYearDayTag				= "byyearday";
	public	static final String	kSTRecurrenceByDayTag					= "byday";
	public	static final String	kSTRecurrenceByMonthDayTag				= "bymonthday";
	public	static final String	kSTRecurrenceByMonthTag					= "bymonth";
	public	static final String	kSTRecurrenceBySetPosTag				= "bysetpos";	
	public	static final String	kSTRecurrenceBySecondTag				= "bysecond";
	public	static final String	kSTRecurrenceByMinuteTag				= "byminute";
	public	static final String	kSTRecurrenceByHourTag					= "hour";
	/**
	 * "count" and "until" (kSTRecurrenceUntilTag) are separate keys with distinct text.
	 */
	public	static final String	kSTRecurrenceCountTag					= "count";
	
	public	static final String	kSTRecurrenceOrdYrDayTag				= "ordyrday";
	public	static final String	kSTRecurrenceMonthDayNumTag				= "monthdaynum";
	
	public	static final String	kSTRecurrenceMonthNumTag				= "monthnum";
	public	static final String	kSTRecurrenceYearDayNumTag				= "yeardaynum";
	
	public	static final String	kSTRecurrenceWeekNumTag					= "weeknum";
	
	public	static final String	kSTRecurrenceOrdMoDayNumTag				= "ordmoday";
	
	public	static final String	kSTRecurrenceOrdWkTag					= "ordwk";
	
	/**
	 * These classification values are lower case, so they match only in that form under equals.
	 */
	public	static final String	kSTCalendarComponentClassificationPublicTag	= "public";
	public	static final String	kSTCalendarComponentClassificationPrivateTag	= "private";
	public	static final String	kSTCalendarComponentClassificationConfidentialTag	= "confidential";

	public	static final String kSTToDoTag								= "vtodo";
	
	/**
	 * To-do status values. "cancelled" is shared with kSTCalendarEventCancelledTag, while
	 * "completed", "in-process" and "needs-action" appear only here.
	 */
	public	static final String kSTCalendarToDoCompletedTag 			= "completed";
	public	static final String kSTCalendarToDoInProcessTag 			= "in-process";
	public	static final String kSTCalendarToDoCancelledTag 			= "cancelled"; 
	public	static final String kSTCalendarToDoNeedsActionTag 			= "needs-action";
	
	public	static final String kSTToDoDueTag							= "due";
	/**
	 * Alias of kSTCalendarToDoCompletedTag, so it is "completed" and follows any change made
	 * there.
	 */
	public	static final String kSTToDoCompletedTag						= kSTCalendarToDoCompletedTag;
	
	/**
	 * Three alarm keys share text with the component keys: "description", "summary" and
	 * "duration". kSTAlarmAttendeeTag equals kSTAttendeeTag.
	 */
	public	static final String	kSTAlarmListTag							= "valarms";
	public	static final String kSTAlarmTag								= "valarm";
	public	static final String	kSTAlarmActionTag						= "action";
	public	static final String	kSTAlarmDescriptionTag					= "description";
	public	static final String	kSTAlarmSummaryTag						= "summary";
	public	static final String	kSTAlarmTriggerTag						= "trigger";
	public	static final String	kSTAlarmRepeatTag						= "repeat";
	public	static final String	kSTAlarmDurationTag						= "duration";
	
	public	static final String	kSTAlarmTriggerTypeTag					= "x-ms-trigger-type";
	/**
	 * "x-seconds-offset" uses only the "x-" prefix. The trigger-type key above it uses "x-ms-".
	 */
	public	static final String	kSTAlarmTriggerTypeSecondsOffsetTag		= "x-seconds-offset";

	/**
	 * Four alarm kinds, each a distinct "...prop" string: dispprop, audioprop, emailprop and
	 * procprop.
	 */
	public	static final String kSTAlarmDisplayTag						= "dispprop";
	public	static final String kSTAlarmAudioTag						= "audioprop";
	public	static final String kSTAlarmEMailTag						= "emailprop";
	public	static final String kSTAlarmProcedureTag					= "procprop";
	
	public	static final String	kSTAlarmAttachTag						= "attach";
	public	static final String kSTAlarmAttendeeTag						= "attendee";

	// Notes Tags
	public	static final String kNoteTag								= "note";
	
	public	static final String kSTDateTimeIsDateOnly					= "date-only";
	public	static final String kSTDateTimeIsFloating					= "float";
	
	/**
	 * kSTNotesIdTag and kSTTasksIdTag both refer to kSTUUIDTag. Notes and tasks therefore key
	 * their id as "uuid", while the generic record and field ids use "id", and changing kSTUUIDTag
	 * changes all three.
	 */
	public	static final String kSTNotesIdTag							= kSTUUIDTag;
	public	static final String kSTNotesTypeTag							= "type";
	/**
	 * The notes and tasks keys share the same text for title ("summary"), content ("note"),
	 * creationDate, modificationDate, categories and category_name. Code that reads one kind can
	 * find the same keys on the other.
	 */
	public	static final String kSTNotesTitleTag						= "summary";
	public	static final String kSTNotesContentTag						= "note";
	public	static final String kSTNotesCreationDateTag					= "creationDate";
	public	static final String kSTNotesModificationDateTag				= "modificationDate"; 
	public	static final String kSTNotesCategoryListTag					= "categories";
	/**
	 * "category_name" differs from kCategoryTag ("category"), although the list key "categories"
	 * is the same in notes, tasks and kCategoryListTag.
	 */
	public	static final String kSTNotesCategoryTag						= "category_name";
	
	// Tasks Tags
	public	static final String kTaskTag								= "task";
	
	public	static final String kSTTasksIdTag							= kSTUUIDTag;
	public	static final String kSTTasksTitleTag						= "summary";
	public	static final String kSTTasksContentTag						= "note";
	public	static final String kSTTasksCreationDateTag					= "creationDate";
	public	static final String kSTTasksModificationDateTag				= "modificationDate"; 
	/**
	 * "completeDate" is distinct from kSTToDoCompletedTag ("completed").
	 */
	public	static final String kSTTasksCompletionDateTag				= "completeDate";
	/**
	 * Its text equals kSTCalendarComponentEndTag, so a task due date and an event end share one
	 * key.
	 */
	public	static final String kSTTasksDueDateTag						= "dtend";    // these is not "due".
	public	static final String kSTTasksStatusTag						= "status";
	public	static final String kSTTasksURLTag							= "url";
	public	static final String kSTTasksPriorityTag						= "priority";
	public	static final String kSTTasksCategoryListTag					= "categories";
	public	static final String kSTTasksCategoryTag						= "category_name";
	
	// Custom field tags
	public	static final String	kSTCustomFieldListTag					= "custom_fields";
	/**
	 * "custom_field" is the singular of the "custom_fields" list key above it.
	 */
	public	static final String	kSTCustomFieldTag						= "custom_field";
	
	// Category tags
	public	static final String	kCategoryListTag						= "categories";
	public	static final String	kCategoryTag							= "category";
	
	public	static final String	kContactTag								= "contact";
	/**
	 * "contacts" equals kContactsDatabase, and kGroupListTag "groups" equals kGroupsDatabase.
	 */
	public	static final String	kContactListTag							= "contacts";
	
	public	static final String	kGroupListTag							= "groups";
	public	static final String	kGroupTag								= "group";
	
	public	static final String	kGroupNameTag							= "name";
	/**
	 * "notes" equals kNotesDatabase and kContactNotesListTag. kGroupMembersTag is the only
	 * "members" key.
	 */
	public	static final String	kGroupNoteTag							= "notes";
	public	static final String	kGroupMembersTag						= "members";
	
	public	static final String	kContactNameTag							= "name";
	public	static final String	kContactFirstNameTag					= "first";
	public	static final String	kContactMiddleNameTag					= "middle";
	public	static final String	kContactLastNameTag						= "last";
	/**
	 * kContactPrefixNameTag and kContactNamePrefixTag are both "prefix", and the two suffix
	 * constants are both "suffix". Each pair is interchangeable at run time.
	 */
	public	static final String	kContactPrefixNameTag					= "prefix";
	public	static final String	kContactSuffixNameTag					= "suffix";
	public	static final String	kContactNamePrefixTag					= "prefix";
	public	static final String	kContactNameSuffixTag					= "suffix";
	/**
	 * "nick" differs from the "nicks" list key and from the "nick_"-prefixed nick types further
	 * down.
	 */
	public	static final String	kContactNickNameTag						= "nick";
	

	
	/**
	 * Email type values all carry the "email_" prefix: home, mobile, other and work.
	 */
	public	static final String	kContactEmailListTag					= "emails";
	public	static final String	kContactEmailTag						= "email";
	public  static final String	kContactEmailTypeHome					= "email_home";
	public  static final String kContactEmailTypeMobile					= "email_mobile";
	public  static final String kContactEmailTypeOther					= "email_other";
	public  static final String kContactEmailTypeWork					= "email_work";
	
	public	static final String	kContactPhoneListTag					= "phones";
	public	static final String	kContactPhoneTag						= "phone";

	public	static final String kContactPhoneTypeAssistant				= "assistant";
	/**
	 * "PIN" and kContactPhoneTypeSIM ("SIM") are the only upper-case phone types.
	 * kContactPhoneTypeDirectConnect is camelCase "directType", and the rest are lower case.
	 */
	public	static final String kContactPhoneTypeBlackberryPIN			= "PIN";
	public	static final String	kContactPhoneTypeCallback				= "callback";
	public	static final String kContactPhoneTypeCar					= "car";
	public	static final String	kContactPhoneTypeCompanyMain			= "company_main";
	public	static final String	kContactPhoneTypeDTMF					= "dtmf";
	public	static final String	kContactPhoneTypeDirectConnect			= "directType";
	public	static final String	kContactPhoneTypeFax					= "fax";
	/**
	 * The fax, internet, mobile, pager and video variants append "_home" or "_work" (fax also has
	 * "_other") to their base type, for example "fax" and "fax_home".
	 */
	public	static final String	kContactPhoneTypeFaxHome				= "fax_home";
	public	static final String	kContactPhoneTypeFaxOther				= "fax_other";
	public	static final String	kContactPhoneTypeFaxWork				= "fax_work";
	/**
	 * "home", "work" and "other" are also the address types, and "assistant" is also an associate
	 * type, so the value alone does not tell which list it came from.
	 */
	public	static final String kContactPhoneTypeHome					= "home";
	public	static final String	kContactPhoneTypeISDN					= "isdn";
	public	static final String	kContactPhoneTypeInternet				= "net";
	public	static final String	kContactPhoneTypeInternetHome			= "net_home";
	public	static final String	kContactPhoneTypeInternetWork			= "net_work";
	public	static final String	kContactPhoneTypeMMS					= "mms";
	public	static final String kContactPhoneTypeMain					= "main";
	public	static final String kContactPhoneTypeMobile					= "mobile";
	public	static final String	kContactPhoneTypeMobileHome				= "mobile_home";
	public	static final String	kContactPhoneTypeMobileWork				= "mobile_work";
	public	static final String	kContactPhoneTypeModem					= "modem";
	public	static final String kContactPhoneTypeOther					= "other";
	public	static final String	kContactPhoneTypePTT					= "ptt";
	public	static final String	kContactPhoneTypePager					= "pager";
	public	static final String	kContactPhoneTypePagerHome				= "pager_home";
	public	static final String	kContactPhoneTypePagerWork				= "pager_work";
	public	static final String	kContactPhoneTypeRadio					= "radio";
	public	static final String	kContactPhoneTypeSIM					= "SIM";
	public	static final String	kContactPhoneTypeSIP					= "sip";
	public	static final String	kContactPhoneTypeShareView				= "shareview";
	public	static final String	kContactPhoneTypeTelex					= "telex";
	public	static final String	kContactPhoneTypeTtyTdd					= "tty_tdd";
	public	static final String	kContactPhoneTypeVideo					= "video";
	public	static final String	kContactPhoneTypeVideoHome				= "video_home";
	public	static final String	kContactPhoneTypeVideoWork				= "video_work";
	public	static final String kContactPhoneTypeWork					= "work";

	/**
	 * "bbs" is kept apart from the alphabetical phone types above but has the same lowercase
	 * style.
	 */
	public	static final String kContactPhontTypeBBS					= "bbs";
	
	/**
	 * Nine speed-dial keys, sd1 through sd9. No sd0 is defined.
	 */
	public	static final String	kContactSpeedDialOne					= "sd1";
	public	static final String	kContactSpeedDialTwo					= "sd2";
	public	static final String	kContactSpeedDialThree					= "sd3";
	public	static final String	kContactSpeedDialFour					= "sd4";
	public	static final String	kContactSpeedDialFive					= "sd5";
	public	static final String	kContactSpeedDialSix					= "sd6";
	public	static final String	kContactSpeedDialSeven					= "sd7";
	public	static final String	kContactSpeedDialEight					= "sd8";
	public	static final String	kContactSpeedDialNine					= "sd9";
	
	/**
	 * "IMs" and "IM" use capitals, unlike most list and item keys. The IM types below take the
	 * "im_" prefix.
	 */
	public	static final String	kContactIMListTag						= "IMs";
	public	static final String	kContactIMTag							= "IM";


	public	static final String	kContactIMTypeHome						= "im_home";
	public	static final String	kContactIMTypeWork						= "im_work";
	public	static final String	kContactIMTypeOther						= "im_other";
	
	
	/**
	 * "service" is the key, and the service values are all lower case, so "AIM" does not match
	 * kContactIMServiceAIM.
	 */
	public static final String kContactIMServiceTag					= "service";
	public static final String kContactIMServiceAIM					= "aim";
	public static final String kContactIMServiceGMail				= "gmail";
	public static final String kContactIMServiceYahoo				= "yahoo";
	public static final String kContactIMServiceICQ					= "icq";
	public static final String kContactIMServiceQQ                  = "qq";
	public static final String kContactIMServiceMSN					= "msn";
	public static final String kContactIMServiceJabber				= "jabber";
	public static final String kContactIMServiceSkype				= "skype";
	public static final String	kContactIMServiceNetmeeting			= "netmeeting";

	public	static final String kContactIMUserTag					= "user";
	
	/**
	 * The address types "home", "other" and "work" have the same text as the phone types of those
	 * names.
	 */
	public	static final String	kContactAddressListTag					= "addresses";
	public	static final String	kContactAddressTag						= "address";
	public	static final String	kContactAddressTypeHome					= "home";
	public	static final String kContactAddressTypeOther				= "other";
	public	static final String	kContactAddressTypeWork					= "work";
	
	public	static final String	kContactStreetTag						= "street";
	public	static final String	kContactCityTag							= "city";
	public	static final String	kContactStateTag						= "state";
	public	static final String	kContactZipTag							= "zip";
	public	static final String	kContactPOBoxTag						= "pobox";
	public	static final String	kContactExtendedTag						= "ext";
	public	static final String	kContactCountryTag						= "country";
	public	static final String	kContactNeighborhoodTag					= "neighborhood";

	public	static final String	kContactAssociateListTag				= "associates";
	public	static final String	kContactAssociateTag					= "associate";
	/**
	 * Associate types are single lowercase words. "assistant" equals kContactPhoneTypeAssistant
	 * and "parent" equals kSTCalendarComponentParentTag.
	 */
	public	static final String kContactAssociateTypeFather		= "father";
	public	static final String kContactAssociateTypeMother			= "mother";
	public	static final String kContactAssociateTypeParent			= "parent";
	public	static final String kContactAssociateTypePartner			= "partner";
	public	static final String kContactAssociateTypeChild				= "child";
	public	static final String	kContactAssociateTypeSister				= "sister";
	public	static final String kContactAssociateTypeBrother		= "brother";
	public	static final String kContactAssociateTypeFriend			= "friend";
	public	static final String kContactAssociateTypeSpouse			= "spouse";
	public	static final String kContactAssociateTypeManager		= "manager";
	public	static final String kContactAssociateTypeAssistant		= "assistant";
	public	static final String kContactAssociateTypeOther			= "other";
	
	public	static final String	kContactDateListTag						= "dates";
	public	static final String	kContactDateTag							= "date";
	public	static final String	kContactDateTypeTag						= "type";
	/**
	 * "anniv" is abbreviated, while "birthday" is spelled in full.
	 */
	public	static final String	kContactDateTypeAnniversary				= "anniv";
	public	static final String kContactDateTypeBirthday					= "birthday";
	
	public	static final String	kContactNickListTag						= "nicks";
	/**
	 * Nick types share the "nick_" prefix: default, initials, maiden, other and short.
	 */
	public	static final String	kContactNickTypeDefault					= "nick_default";
	public	static final String	kContactNickTypeInitials				= "nick_initials";
	public	static final String	kContactNickTypeMaiden					= "nick_maiden";
	public	static final String	kContactNickTypeOther					= "nick_other";
	public	static final String	kContactNickTypeShort					= "nick_short";
	
	public	static final String	kContactImagePathTag					= "image_path";
	public	static final String	kContactIsCompanyTag					= "isCompany";
	/**
	 * "company" equals kContactOrganizationCompanyTag. kContactDepartmentTag "dept" differs from
	 * kContactOrganizationDeptTag "department".
	 */
	public	static final String	kContactCompanyTag						= "company";
	public	static final String	kContactDepartmentTag					= "dept";
	
	/**
	 * Pronunciation keys append "pron" to a short form: companypron, firstpron, middlepron and
	 * lastpron.
	 */
	public	static final String	kContactCompanyPronunciationTag			= "companypron";
	public	static final String	kContactFirstNamePronunciationTag		= "firstpron";
	public	static final String	kContactMiddleNamePronunciationTag		= "middlepron";
	public	static final String	kContactLastNamePronunciationTag		    = "lastpron";
	
	/**
	 * "User 1" to "User 4" are the only key values with a space and capitals, apart from the JSON
	 * response literals at the top of the class.
	 */
	public	static final String	kContactUser1Tag						= "User 1";
	public	static final String	kContactUser2Tag						= "User 2";
	public	static final String	kContactUser3Tag						= "User 3";
	public	static final String	kContactUser4Tag						= "User 4";
	
	public	static final String	kContactPictureTag						= "picture";
	
	public	static final String	kContactURLListTag						= "urls";
	public	static final String	kContactURLTag							= "url";
	/**
	 * URL types carry the "url_" prefix, except kContactURLTypeHomePage, which is "home_page".
	 */
	public	static final String kContactURLTypeHomePage				= "home_page";
	public	static final String kContactURLTypeBlog					= "url_blog";
	public	static final String kContactURLTypeFTP						= "url_ftp";
	public	static final String kContactURLTypeHome						= "url_home";
	public	static final String kContactURLTypeOther					= "url_other";
	public	static final String kContactURLTypeProfile					= "url_profile";
	public	static final String	kContactURLTypeWork						= "url_work";
	
	public	static final String	kContactMaidenNameTag					= "maiden";
	
	public	static final String	kContactOrganizationListTag				= "organizations";
	public	static final String kContactOrganizationOfficeTag        ="office";
	public	static final String kContactOrganizationCompanyTag        ="company";
	public	static final String	kContactOrganizationDeptTag			= "department";
	/**
	 * "jobtitle" equals kContactJobTitleTag, the item key of the "jobtitles" list.
	 */
	public	static final String kContactOrganizationTitleTag		= "jobtitle";
	
	/**
	 * Organization types "work" and "other" have the same text as the phone and address types of
	 * those names.
	 */
	public	static final String	kContactOrganizationTypeWork		= "work";
	public	static final String kContactOrganizationTypeOther	= "other";
	
	public	static final String	kContactJobTitlesListTag			= "jobtitles";
	public	static final String	kContactJobTitleTag					= "jobtitle";
	
	public	static final String	kContactNotesListTag				= "notes";
	public	static final String	kContactNoteTag						= "note";
	
	public	static final String	kContactPreferredNumbersListTag		= "prefs";
	/**
	 * Four of these preference values match phone or database names: "video", "mms" and "ptt"
	 * equal the phone types, and "sms" equals kSMSDatabase.
	 */
	public	static final String	kContactPrefVoice					= "voice";
	public	static final String	kContactPrefVideo					= "video";
	public	static final String	kContactPrefSMS						= "sms";
	public	static final String	kContactPrefMMS						= "mms";
	public	static final String	kContactPrefInet					= "inet";
	public	static final String	kContactPrefPTT						= "ptt";
	/**
	 * "pref" equals kXMLSymbianPreferredFlag.
	 */
	public	static final String	kContactPrefFieldTag					= "pref";
	
	// Contact Database Related Tags
	public	static final String	kContactsDatabase					= "contacts";
	/**
	 * Each database name here is a plain lowercase word. "tasks", "events" and "calendars" do not
	 * collide with any list key in this class, unlike "contacts", "groups" and "notes".
	 */
	public	static final String	kTasksDatabase						= "tasks";
	public	static final String	kEventsDatabase						= "events";
	public	static final String	kCalendarsDatabase					= "calendars";
	public	static final String	kNotesDatabase						= "notes";
	public	static final String	kGroupsDatabase						= "groups";
	
	//Call Log related tags
	public static final String kCallLogTag                              ="call";
	public static final String kCallLogType                             ="type";
	public static final String kCallLogNumber                           ="number";
	public static final String kCallLogDate                             ="date";
	public static final String kCallLogTime                             ="time";
	public static final String kCallLogSubj                             ="subj";
	public static final String kCallLogDir                              ="dir";
	public static final String kCallLogDuration                         ="duration";
	public static final String kCallLogStatus                           ="status";
	public static final String kCallLogDurationType                     ="durationtype";
	public static final String kCallLogRemote                           ="remote";
	/**
	 * "entry" equals kXMLResultEntry.
	 */
	public static final String kCallLogEntry                            ="entry";
	
	
	/**
	 * Direction values are capitalised, "Incoming" to "Answered", unlike the lowercase keys, so
	 * matching them with equals needs this exact case.
	 */
	public static final String kCallLogDirIncoming                             ="Incoming";
	public static final String kCallLogDirOutgoing                             ="Outgoing";
	public static final String kCallLogDirMissed                               ="Missed";
	public static final String kCallLogDirAnswered                             ="Answered";
	
    //DB definitions
	public	static final String	kCallLogDatabase					= "call_log";
	/**
	 * "emails" equals kContactEmailListTag. "call_log" and "sms_log" use snake_case.
	 */
	public	static final String	kEmailDatabase						= "emails";
	public	static final String	kSMSDatabase						= "sms";
	public	static final String	kSMSLogDatabase						= "sms_log";
	
	//SMS Log related tags
	public static final String kSMSLogDate                             ="date";
		/**
		 * Ten SMS log keys have the same text as call-log keys: date, dir, duration, status,
		 * durationtype, remote, number, type, subj and time. Only kSMSMessageSize ("size") and
		 * kSMSRecipients ("recipients") have no call-log counterpart.
		 */
		public static final String kSMSLogDir                              ="dir";
	public static final String kSMSLogDuration                         ="duration";
	public static final String kSMSLogStatus                           ="status";
	public static final String kSMSLogDurationType                     ="durationtype";
	public static final String kSMSLogRemote                           ="remote";
	public static final String kSMSMessageSize						   ="size";
	public static final String kSMSRecipients                          ="recipients";
    public static final String kSMSLogNumber                           ="number";
	public static final String kSMSLogType                             ="type";
	public static final String kSMSLogSubj                             ="subj";
	public static final String kSMSLogTime                              ="time";
	
}
