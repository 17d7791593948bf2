package com.lanvebex.fcs.syncserver.xml;

import com.lanvebex.fcs.syncserver.BusTNRIteratorFactory;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;
import com.lanvebex.fcs.syncserver.rule.BusListRuleDecorator;
import com.lanvebex.fcs.syncserver.rule.DailySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.DelaySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.FCSMetaRule;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;
import com.lanvebex.fcs.syncserver.rule.FormatFilterRuleDecorator;
import com.lanvebex.fcs.syncserver.rule.MonthlySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.QueryRuleDecorator;
import com.lanvebex.fcs.syncserver.rule.SizeSyncTrigger;
import com.lanvebex.fcs.syncserver.rule.SyncTrigger;
import com.lanvebex.fcs.syncserver.rule.WeeklySyncTrigger;
import com.matrixone.jsystem.xml.ConfigurationException;
import com.matrixone.jsystem.xml.Factory;
import com.matrixone.jsystem.xml.IReader;
import com.matrixone.jsystem.xml.ReaderException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the sync rules definition and builds the sync rules.
 */
public class FCSRuleParser {

    /**
     * Element and attribute names are matched with String.equals, so case must match exactly.
     */
    public  static final String SyncRuleRoot          = "syncrules";
    public  static final String SyncRule              = "syncrule";
    public  static final String Name                  = "name";
    public  static final String Store                 = "store";
    public  static final String Source                = "source";
    public  static final String Dest                  = "dest";

    public  static final String DailyRule             = "daily";
    public  static final String WeeklyRule            = "weekly";
    public  static final String MonthlyRule           = "monthly";
    public  static final String DelayRule             = "delay";
    /**
     * parseRule never tests for this name; it only bounds the syncsize search as an end tag.
     */
    public  static final String SizeRule              = "size";

    public  static final String SyncTime              = "synctime";
    public  static final String SyncSize              = "syncsize";
    public  static final String SyncRate              = "syncrate";
    public  static final String SyncDelay             = "syncdelay";

    /**
     * An element with this name inside a rule is stepped over without effect.
     */
    public  static final String nullNode              = "null";

    public  static final String LocaleStr             = "locale";

    public  static final String zipStr                = "zip";

    public  static final String concurrencyStr        = "concurrency";

    public  static final String busListStr            = "buslist";
    public  static final String formatStr             = "formats";
    public  static final String classStr              = "class";
    public  static final String paramStr              = "param";
    public  static final String valueStr              = "value";

    public  static final String queryStr              = "query";
    public  static final String vaultStr              = "vault";
    public  static final String queryLangStr          = "lang";
    public  static final String ipmlStr               = "ipml";

    public static  final String retard                = "retard";

    public static final int FETCH_PAGE_SIZE           = 1000;

    private static int         _rulesCheckRate        = 0;
    /**
     * Reset to null at the start of each parse call, so a locale from an earlier document does not
     * carry over.
     */
    private static Locale      _locale                = null;


    /**
     * names of the rules read by the current parse call,
     * used to reject duplicated rule names
     */
    private static Hashtable<String, String> rulesNameHash = null;

    /**
     * Adds the rules read from source to rules; a fault in the document is thrown as a
     * SAXException with the parser's message.
     */
    public static void parse(InputSource source, int syncRate, FcsSyncServerAbstraction abs, ArrayList<FCSSyncRule> rules, ArrayList<FCSMetaRule> metaRules) throws SAXException {
        try {
            // Rules are added only after the whole document has parsed, so a failure anywhere
            // leaves rules unchanged.
            rules.addAll(parse(source, syncRate));
        }
        catch(ConfigurationException | ReaderException | ParseException | IllegalArgumentException e){
            // NumberFormatException from the int values extends IllegalArgumentException, so it is
            // wrapped here too.
            throw new SAXException(e.getMessage(), e);
        }
    }

    /**
     * Main method
     * @param source
     * @param syncRate
     * @return the parsed rules
     */
    private static Vector<FCSSyncRule>parse(InputSource source, int syncRate) throws ConfigurationException, ReaderException, ParseException {

        int        nextEvent     = 0;
        // The check rate is kept in a static field, so every rule built by this call, and by any
        // later call until it is reset, gets the same value.
        _rulesCheckRate          = syncRate;
        _locale                  = null;
        // A fresh table per call makes the duplicate name check cover one document only; the table
        // is static, so two parse calls running at once share and reset it.
        rulesNameHash            = new Hashtable<String, String>();
        Vector<FCSSyncRule>rv    = new Vector<FCSSyncRule>();


        // create the XML Reader
        Factory factory = Factory.createInstance("com.matrixone.jsystem.xml.impl.FactoryImpl");
        IReader reader  = factory.createReader(source, new HashMap<String, String>());


        // Events are read until the root start tag is found or event 7 is returned; code 7 is
        // taken to mean the end of the document.
        while(nextEvent != 7)
        {
            nextEvent = reader.next();
            // Start tags that come before the root one are skipped without error.
            if(nextEvent == 1) {
                // we have our root tag
                if(SyncRuleRoot.equals(reader.getName())){
                    int attrCount = reader.getAttributeCount();

                    // The root node accepts no attribute or one attribute. A single attribute with
                    // any name other than the locale attribute is ignored without error.
                    if(attrCount > 1){
                        throw new IllegalArgumentException("too many attributes for " + SyncRuleRoot + " node ");
                    }
                    else if(attrCount == 1 && LocaleStr.equals(reader.getAttributeName(0))){
                        String locVal = reader.getAttributeValue(0);
                        FCSSyncLogger.log(FCSSyncLogger.INFO, "## Locale override :" + locVal);

                        // langage_country
                        String[]locStrings = (locVal.split("_"));
                        // Exactly one underscore is accepted: fr_FR gives language fr and country
                        // FR, while fr, fr_ or fr_FR_x is rejected.
                        if(locStrings.length != 2){
                            throw new IllegalArgumentException("Invalid " + SyncRuleRoot + " " + LocaleStr + " attribute passed " + locVal);
                        }
                        _locale = new Locale(locStrings[0], locStrings[1]);
                    }
                    // The cursor is left on the root start tag; the loop below reads rules from
                    // there.
                    break;
                }
            }
        }

        // now that the rules key word is got. starts the parsing
        while(!IsRulesRootEndElement(reader)) {
            // The root end is tested before each advance, so the loop stops with the cursor on the
            // root end tag.
            int event = reader.next();

            // Each rule start tag may give several rules, one for each extra source and dest pair;
            // null entries are dropped.
            if((1 == event) && SyncRule.equals(reader.getName())){
                // parseRule starts on the rule start tag, whose attributes give the rule name, and
                // returns with the cursor on the rule end tag.
                Vector<FCSSyncRule> parsedRules = parseRule(reader);
                if(null !=parsedRules && parsedRules.size() > 0){
                    for(FCSSyncRule parsedRule : parsedRules){
                        if(null != parsedRule){
                            rv.add(parsedRule);
                        }
                    }
                }
            }
        }
        return rv;
    }

    /**
     * see IsNodeEnd
     * @param reader
     * @throws ReaderException
     */
    private static boolean IsRuleEndElement(IReader reader) throws ReaderException{
        return IsNodeEnd(reader, SyncRule);
    }

    /**
     * see IsNodeEnd
     * @param reader
     * @throws ReaderException
     */
    private static boolean IsRulesRootEndElement(IReader reader) throws ReaderException{
        return IsNodeEnd(reader, SyncRuleRoot);
    }

    /**
     * check if we have node end marker specified during rule parsing
     * @param reader
     * @param endElement
     * @throws ReaderException
     */
    public static boolean IsNodeEnd(IReader reader, String endElement) throws ReaderException{

        // Event 2 is the end tag code used throughout this parser, and event 1 is the start tag
        // code.
        int current = reader.current();
        if(current == 2){
            return endElement.equals(reader.getName());
        }
        return false;
    }

	/**
	 * check if we have node start marker specified during rule parsing
	 * @param reader
	 * @param startElement
	 * @throws ReaderException
	 */
	public static boolean IsNodeStart(IReader reader, String startElement)
			throws ReaderException {

		// Only the current event is tested and the reader is not moved; IsNodeEnd behaves the same
		// way.
		int current = reader.current();
		if (current == 1) {
			return startElement.equals(reader.getName());
		}
		return false;
	}

    /**
     * looks for the next start element, starting from the
     * current cursor position
     * @param reader
     * @throws ReaderException
     */
    public static String getNextStartElementName(IReader reader) throws ReaderException{

        String startName = null;

        // The search also stops at the weekly end tag, whatever the caller is parsing, and then
        // returns null.
        while((reader.current() != 1) && !IsNodeEnd(reader, WeeklyRule)){
            reader.next();
        }
        // If the cursor is already on a start tag, its name is returned without moving.
        if(reader.current() == 1){
            startName = reader.getName();
        }
        return startName;
    }

    /**
     * Read the Data of the element.
     * @param reader
     * @param endElement
     */
    private static String readDATA(IReader reader,  String endElement) throws ReaderException {

        String value = null;
        boolean stop = false;

        // Reading stops on the end tag, and the cursor is left on it. Only the first text event
        // counts, so text split by a comment or an entity keeps only its first part.
        do {
            // When started on a start tag, the loop steps over it. When started on the end tag,
            // null is returned at once.
            if(IsNodeEnd(reader, endElement)){
                break;
            }

            // If the element has no text, null is returned and callers report the value as empty.
            if((reader.current() == 3) && (!stop)){
                // only the first text event is kept
                value = reader.getText();
                stop = true;
            }
            reader.next();
        } while (true);

        // The value is returned as the reader gave it. Nothing here trims it, and the int parsers
        // that use it do not trim either.
        return value;
    }


    /**
     * read the time value using the specified format
     * @param value
     * @param endTag
     * @param sdf
     * @throws ParseException
     */
    private static Calendar readTimeValue(String value, String endTag, DateFormat [] sdf, String ruleName) throws ParseException {

        Calendar mcal   = null;
        Date                  d = null;

        boolean       parsed = false;
        int currentIndex = 0;
        ParseException pe   = null;
        int nb = sdf.length;

        // Formats are tried in array order and the first one that parses wins, so the order of the
        // array sets the priority between formats that could both match.
        while(!parsed){
            if(currentIndex >= nb){
                break;
            }
            else {
                DateFormat f = sdf[currentIndex++];
                try {
                    // DateFormat.parse may stop before the end of the text, so text after a valid
                    // leading part is accepted.
                    d      = f.parse(value);
                    parsed = true;
                }
                catch(ParseException e){
                    parsed = false;
                    pe     = e;
                }
            }
        }

        if(!parsed){
            // The error offset comes from the last format tried. The caller ensures the array is
            // not empty, so a ParseException was always recorded here.
            throw new ParseException("Invalid date format in " + endTag + " for rule " + ruleName, pe.getErrorOffset());
        }

        if(null != d){
            // Calendar.getInstance uses the default time zone and locale, not the locale set on
            // the root node.
            mcal = Calendar.getInstance();
            mcal.setTime(d);
        }
        return mcal;
    }

    /**
     * read the time node value using the specified format
     * @param reader
     * @param endTag
     * @param sdf
     * @throws ReaderException
     */
    private static Calendar readTimeValue(IReader reader, String endTag, DateFormat [] sdf, String ruleName) throws ReaderException, ParseException {

        String value              = null;

        // Text is read up to the end tag of the rule type node, not the synctime end tag. The
        // cursor is left on that type end tag, and any later text inside it is ignored.
        value = readDATA(reader, endTag);

        if(null == value || value.length() == 0){
            throw new IllegalArgumentException("void value  for paramater " + endTag);
        }

        if(null == sdf || sdf.length == 0){
            throw new IllegalArgumentException("No date format parameter for rule " + endTag);
        }

        return readTimeValue(value, endTag, sdf, ruleName);
    }

    /**
     * used by the size rule parsing
     * @param reader
     * @throws ReaderException
     */
    private static int getSyncSize(IReader reader, String endTag, String ruleName) throws ReaderException {

        int min           = -1;

        // The cursor moves to the size start tag, or stops at the end tag of the enclosing rule.
        // In that case readDATA returns null at once and the empty value error is thrown.
        do {
            if(IsNodeStart(reader, SyncSize)){
                break;
            }
            else if(IsNodeEnd(reader, endTag)){
                break;
            }
            reader.next();
        } while(true);

        String size = readDATA(reader, SyncSize);
        if(null == size){
            throw new IllegalArgumentException("empty " + SyncSize + " value for rule " + ruleName);
        }

        try {
            // The value is in megabytes; the caller multiplies it by 1024 * 1024.
            min = Integer.parseInt(size);
        }
        catch(NumberFormatException nfe){
            throw new NumberFormatException("Invalid int in " + SyncSize + " value for rule " + ruleName);
        }

        // Only strictly positive values are accepted, for example "0" or "-5" is rejected.
        if(min <= 0){
            throw new  IllegalArgumentException("Negative or zero " + SyncSize + " value for rule " + ruleName);
        }

        return min;
    }

    /**
     * parses the format filter tag and returns the formats considered for the run
     * @param reader
     * @throws ReaderException
     */
    private static ArrayList<String> getFormatsFilter(IReader reader, String ruleName) throws ReaderException {

        ArrayList<String> rv = null;

        // As for the size, the search stops on the formats start or end tag. Stopping on the end
        // tag makes readDATA return null, which gives the empty value error. The concurrency and
        // retard searches work the same way.
        do {
            if(IsNodeStart(reader, formatStr)){
                break;
            }
            else if(IsNodeEnd(reader, formatStr)){
                break;
            }
            reader.next();
        } while(true);

        String formatString = readDATA(reader, formatStr);
        if(null == formatString){
            throw new IllegalArgumentException("empty format value for rule " + ruleName);
        }

        // Entries are trimmed and blank ones dropped, for example " a, ,b " gives [a, b]. The list
        // can still be empty, and the caller rejects that.
        String [] formats = formatString.split(",");
        rv = new ArrayList<String>(formats.length);

        for(int index = 0; index < formats.length;index++){
            String current = formats[index];
            if(null != current){
                current = current.trim();
                if(current.length() > 0){
                    rv.add(current);
                }
            }
        }
        rv.trimToSize();
        return rv;
    }


    /**
     * parses the concurrency node
     * @param reader
     * @throws ReaderException
     */
    private static int getConcurrency(IReader reader, String ruleName) throws ReaderException {

        int concurrency     = -1;

        do {
            if(IsNodeStart(reader, concurrencyStr)){
                break;
            }
            else if(IsNodeEnd(reader, concurrencyStr)){
                break;
            }
            reader.next();
        } while(true);

        String concurrencyValue = readDATA(reader, concurrencyStr);
        if(null == concurrencyValue){
            throw new IllegalArgumentException("empty " + concurrencyStr + " value for rule " + ruleName);
        }

        try {
            concurrency = Integer.parseInt(concurrencyValue);
        }
        catch(NumberFormatException nfe){
            throw new NumberFormatException("Invalid int in " + concurrencyStr + " value for rule " + ruleName);
        }

        // Zero is rejected here, but a rule with no concurrency node gets 0 from parseRule.
        if(concurrency <= 0){
            throw new  IllegalArgumentException("Negative or zero " + concurrencyStr + " value for rule " + ruleName);
        }

        return concurrency;
    }

    /**
     * used by the daily, weekly and monthly rules parsing
     * @param reader
     * @throws ReaderException
     */
    private static Calendar getSyncTime(IReader reader, String ruleName, String endTag, DateFormat [] sdf) throws ReaderException, ParseException {

        do {
            if(IsNodeStart(reader, SyncTime)){
                break;
            }
            else if(IsNodeEnd(reader, endTag)){
                break;
            }
            reader.next();
        } while(true);

        // If no synctime tag comes before the end tag, readDATA returns null at once and the void
        // value error is thrown.
        return readTimeValue(reader, endTag, sdf, ruleName);
    }

    /**
     * parse the delay rule parameter
     * @param reader
     * @param ruleName
     * @param endTag
     * @param sdf
     * @return the delay in milliseconds
     * @throws ReaderException
     */
    private static long getSyncDelay(IReader reader, String ruleName, String endTag, DateFormat [] sdf) throws ReaderException, ParseException {

        do {
            if(IsNodeStart(reader, SyncDelay)){
                break;
            }
            else if(IsNodeEnd(reader, endTag)){
                break;
            }
            reader.next();
        } while(true);

        //first date is date 00:00
        Calendar cmin = readTimeValue("00:00", endTag, sdf, ruleName);
        Calendar cmax = readTimeValue(reader,  endTag, sdf, ruleName);

        // For example, a value read as 01:30 on the same day as 00:00 gives 90 minutes, or 5400000
        // ms.
        long ms_00 = cmin.getTime().getTime();
        long ms_xx = cmax.getTime().getTime();

        // Both values are read in the default time zone, so the two day offsets cancel out. A
        // format that gives a date as well as a time would make the difference span days.
        return (ms_xx - ms_00);

    }

    /**
     * parse the daily rule
     * @param ruleName
     * @param reader
     */
    private static DailySyncTrigger parseDailyRule(String ruleName, IReader reader)  throws ReaderException, ParseException {

        DateFormat [] sdf = null;
        // A locale set on the root node selects locale-aware formats for this rule type; otherwise
        // the default formats are used.
        if(null != _locale){
            sdf = DailySyncTrigger.getSupportedDateformats(_locale);
        }
        else {
            sdf = DailySyncTrigger.getSupportedDateformats(null);
        }

        Calendar mcal = getSyncTime(reader, ruleName, DailyRule, sdf);
        return new DailySyncTrigger(mcal, _rulesCheckRate);
    }

    /**
     * reads the buslist plugin class and parameters
     * @param reader
     * @param ruleName
     * @throws ReaderException
     * @throws ParseException
     */
    private static BusTNRIteratorSeed parseBusList(IReader reader, String ruleName) throws ReaderException, ParseException {

        BusTNRIteratorSeed rv           = null;

        // first move the cursor up to the
        // <busList> node
        do {
            // This search has no other stop; parseRule calls it with the cursor already on the
            // buslist start tag.
            if(IsNodeStart(reader, busListStr)){
                break;
            }

            reader.next();
        } while(true);
        /**
         * reads the buslist plugin class and parameters
         */
        String className                  = null;
        HashMap<String, String> paramsSet = new HashMap<String, String>();
        do {
          // The loop ends with the cursor on the buslist end tag, which parseRule's next() then
          // steps past.
          if(IsNodeEnd(reader, busListStr)){
                break;
            }
            /**
             * buslist node
             */
            String currentElement = null;
            boolean startPart     = false;
            int current = reader.current();

            // Event 5 is treated like an end tag and carries a name; it is then ignored unless it
            // matches the buslist end checked above.
            switch(current){

                case 1 :
                    startPart =  true;
                    currentElement =  reader.getName();
                    break;
                case 2:
                case 5:
                    startPart = false;
                    currentElement = reader.getName();
                    break;
                default:
                    break;
            }
            // Text and other unnamed events inside buslist are stepped over.
            if((null == currentElement) || (currentElement.length() == 0)){
              reader.next();
                continue;
            }

            if(classStr.equals(currentElement) && (startPart == true)){
                // first we have to get the class
                className = readDATA(reader, currentElement);
                if(null == className || className.length() == 0){
                    throw new IllegalArgumentException("Missing class value in busList for rule " + ruleName + " declaration");
                }
                reader.next();
                continue;
            }

            /**
             * we have parameters
             */
            if(paramStr.equals(currentElement) && (startPart == true)){
                String paramName  = null;
                String paramValue = null;
                // Exactly two attributes are needed, name first and then value, because they are
                // checked by position. With the wrong order, the missing name or value error is
                // thrown below.
                if(2 != reader.getAttributeCount()){
                    throw new IllegalArgumentException("Invalid attribute count in " + paramStr + " declaration");
                }
                // get the parameter name
                if(Name.equals(reader.getAttributeName(0).trim())){
                    paramName = reader.getAttributeValue(0).trim();
                    if(null == paramName || paramName.length() == 0){
                        throw new IllegalArgumentException("Missing " + Name + " attribute in " + paramStr + " declaration");
                    }
                }
                // get the parameter value
                if(valueStr.equals(reader.getAttributeName(1).trim())){
                    paramValue = reader.getAttributeValue(1).trim();
                    if(null == paramValue || paramValue.length() == 0){
                        throw new IllegalArgumentException("Missing " + valueStr + " attribute in " + paramStr + " declaration");
                    }
                }

                if((null == paramName) || (null == paramValue)){
                    throw new IllegalArgumentException("Missing " + Name + " and/or " + valueStr + " attribute in " + paramStr + " declaration");
                }
                // A repeated parameter name replaces the earlier value without error.
                paramsSet.put(paramName, paramValue);
                // The param start tag is passed first; everything up to the param end tag is then
                // stepped over.
                reader.next();
                // skip up to the param declaration closing node
                do {
                    if(IsNodeEnd(reader, paramStr)){
                        break;
                    }
                    reader.next();
                } while (true);
            }

            reader.next();
        } while (true);

        if(null == className){
            throw new IllegalArgumentException("Missing class node in busList for rule " + ruleName + " declaration");
        }
        rv = new BusTNRIteratorSeed(className);
        rv.setParams(paramsSet);
        return rv;
    }

    /**
     * parse the weekly rule parameter
     * @param reader
     * @throws ReaderException
     */
    private static WeeklySyncTrigger parseWeeklyRule(String ruleName, IReader reader)  throws ReaderException, ParseException {

        DateFormat [] sdf = null;
        if(null != _locale){
            sdf = WeeklySyncTrigger.getSupportedDateformats(_locale);
        }
        else {
            sdf = WeeklySyncTrigger.getSupportedDateformats(null);
        }

        Calendar mcal = getSyncTime(reader, ruleName, WeeklyRule, sdf);
        return new WeeklySyncTrigger(mcal, _rulesCheckRate);
    }

    /**
     * parse a monthly rule
     * @param reader
     * @throws ReaderException
     */
    private static MonthlySyncTrigger parseMonthlyRule(String ruleName, IReader reader)  throws ReaderException, ParseException {

        DateFormat [] sdf = null;
        if(null != _locale){
            sdf = MonthlySyncTrigger.getSupportedDateformats(_locale);
        }
        else {
            sdf = MonthlySyncTrigger.getSupportedDateformats(null);
        }

        Calendar mcal = getSyncTime(reader, ruleName, MonthlyRule, sdf);
        return new MonthlySyncTrigger(mcal, _rulesCheckRate);
    }

    /**
     * parse the delay rule
     * @param ruleName
     * @param reader
     * @throws ReaderException
     */
    private static DelaySyncTrigger parseDelayRule(String ruleName, IReader reader)  throws ReaderException, ParseException {

        // Delay rules always use the default formats and ignore the root locale.
        long delay = getSyncDelay(reader, ruleName, DelayRule, DelaySyncTrigger.getSupportedDateformats(null));
        return new DelaySyncTrigger(delay);
    }

    /**
     * parse the retard node
     * @param reader
     * @param ruleName
     * @throws ReaderException
     */
    private static int getRetard(IReader reader, String ruleName) throws ReaderException {

        int retardValue     = -1;

        do {
            if(IsNodeStart(reader, retard)){
                break;
            }
            else if(IsNodeEnd(reader, retard)){
                break;
            }
            reader.next();
        } while(true);

        String retardString = readDATA(reader, retard);
        if(null == retardString){
            throw new IllegalArgumentException("empty " + retard + " value for rule " + ruleName);
        }

        try {
            retardValue = Integer.parseInt(retardString);
        }
        catch(NumberFormatException nfe){
            throw new NumberFormatException("Invalid int in " + retard + " value for rule " + ruleName);
        }

        if(retardValue <= 0){
            throw new  IllegalArgumentException("Negative or zero " + retard + " value for rule " + ruleName);
        }

        return retardValue;
    }


    /**
     * Derives a rule from other with a new name, source, dest and retard, keeping the store,
     * a copy of the trigger, the concurrency, the zip flag and the decorations.
     * Returns null if any argument is null or if source equals dest.
     */
    private static FCSSyncRule doCreateFrom(FCSSyncRule other, Function<FCSSyncRule, FCSSyncRule> decorate, String name, String source, String dest, int retard)
    {
        if ((null == source) || (null == dest) || (null == name) || source.equals(dest)) {
            return null;
        }
        // The trigger is copied rather than shared with the base rule; the store and concurrency
        // are read from other as they are.
        FCSSyncRule newRule = new FCSSyncRule(name, other.getStoreName(), source, dest, other.getTrigger().copy(), other.getConcurrency(), false, null);
        newRule.setZipStreams(other.doZipStreams());
        // The retard set here is the cumulated value passed in, not the retard of other.
        newRule.setRetard(retard);
        // Each derived rule goes through decorate again, so it gets new decorator instances around
        // its own rule object rather than sharing the base rule's.
        return decorate.apply(newRule);
    }

    /**
     * this is the central method of the parsing process
     * @param reader
     * @throws ReaderException
     */
    public static Vector<FCSSyncRule> parseRule(IReader reader) throws ReaderException, ParseException {

        String  ruleName       = null;
        String  store          = null;
        String  source         = null;
        String  dest           = null;

        // multi source multi dest handling
        Vector<String> mSources  = new Vector<String>();
        // The maps only catch repeats. The vectors keep reading order, which sets the order and
        // the retards of the derived rules.
        HashMap<String, String>mSourcesHash = new HashMap<String, String>();

        Vector<String> mDests = new Vector<String>();
        HashMap<String, String>mDestsHash = new HashMap<String, String>();

        boolean zipRequired    = false;
        int concurrency        = 0;
        int retard             = 0;
        ArrayList<String> formatsFilter = null;

        String  currentElement = null;

        SyncTrigger             trigger         = null;
        // buslist, query and formats decorations, applied in order to each rule built here
        Function<FCSSyncRule, FCSSyncRule> decorate = rule -> rule;
        Vector<FCSSyncRule>     parsedRules          = new Vector<FCSSyncRule>(5);

        // The current event is read once and then only updated by reader.next() calls in this
        // method. Helpers that move the reader themselves leave it out of date until the next
        // advance.
        int current = reader.current();

        // go ahead until the rule end marker is found
        while(!IsRuleEndElement(reader)){

            currentElement = null;

            switch(current){

                case 1 :
                case 2:
                case 5:
                    // Start and end tags both carry a name, so a branch can match its own end tag.
                    // Branches that read content leave the cursor on that end tag, and the next()
                    // below steps past it.
                    currentElement = reader.getName();
                    break;
                default:
                    break;
            }
            // Events other than start and end tags give no name and are stepped over here.
            if(currentElement == null){
              current = reader.next();
              continue;
            }

            // Branches that return by continue own the cursor move; the type branches fall through
            // to a single next() after all the checks.
            if((currentElement != null) && (currentElement.length() != 0)){
                // this node is the malformation marker
                if(nullNode.equals(currentElement)){
                    current = reader.next();
                    continue;
                }
                /**
                 *  parses this rule Name
                 */
                if(SyncRule.equals(currentElement) && (Name.equals(reader.getAttributeName(0).trim()))){
                    // The name is read only when it is the first attribute of the rule tag.
                    ruleName = reader.getAttributeValue(0).trim();
                    if(null == ruleName || ruleName.length() == 0){
                        throw new IllegalArgumentException("Missing " + Name + " attribute in Rule declaration");
                    }

                    // Names must be unique across the whole document, not just within one rule.
                    if(null != rulesNameHash.put(ruleName, ruleName)){
                        throw new IllegalArgumentException("rule with name " + ruleName + " has already been declared");
                    }

                    current = reader.next();
                    continue;
                }

                /**
                 *  parses this rule store
                 */
                if(Store.equals(currentElement)){

                    store = readDATA(reader, currentElement);
                    if(null == store || store.length() == 0){
                        throw new IllegalArgumentException("Missing " + Store + " value in rule " + ruleName + " declaration");
                    }

                    current = reader.next();
                    continue;
                }

                /**
                 *  parses this rule source
                 */
                if(Source.equals(currentElement)){
                    source = readDATA(reader, Source);
                    if(null == source || source.length() == 0){
                        throw new IllegalArgumentException("Missing " + Store + " value in rule " + ruleName + " declaration");
                    }
                    current = reader.next();
                    // Every source is also kept for the pairing step at the end. The last one seen
                    // becomes the primary source of the base rule.
                    mSources.add(source);
                    if(mSourcesHash.put(source, source) != null){
                        throw new IllegalArgumentException("Multiple occurence of source " + source + " for rule " + ruleName);
                    }
                    continue;
                }
                /**
                 *  parses this rule destination
                 */
                if(Dest.equals(currentElement)){
                    dest = readDATA(reader, Dest);
                    if(null == dest || dest.length() == 0){
                        throw new IllegalArgumentException("Missing " + Dest + " value in rule " + ruleName + " declaration");
                    }
                    // As with sources, the last dest read becomes the dest of the base rule.
                    mDests.add(dest);
                    if(mDestsHash.put(dest, dest) != null){
                        throw new IllegalArgumentException("Multiple occurence of dest " + dest + " for rule " + ruleName);
                    }
                    current = reader.next();
                    continue;
                }

                /**
                 * this rule has been identified as a Daily one.
                 */
                if(DailyRule.equals(currentElement)){
                    // A later type node replaces the trigger without error. The buslist and query
                    // checks see only the trigger set so far.
                    trigger = parseDailyRule(ruleName, reader);
                }


                /**
                 * this rule has been identified as a weekly one.
                 */
                if(WeeklyRule.equals(currentElement)){
                    // Weekly and monthly advance the reader before parsing and daily does not;
                    // either way the sync time search walks forward to the synctime tag.
                    current = reader.next();
                    trigger = parseWeeklyRule(ruleName, reader);
                }

                /**
                 * this rule has been identified as a monthly one.
                 */
                if(MonthlyRule.equals(currentElement)){
                    current = reader.next();
                    trigger = parseMonthlyRule(ruleName, reader);
                }

                /**
                 * this rule has been identified as a delay one.
                 */
                if(DelayRule.equals(currentElement)){
                    trigger = parseDelayRule(ruleName, reader);
                }

                /**
                 * this is a syncsize rule
                 */
                if(SyncSize.equals(currentElement)){
                    // Only the syncsize element chooses the size trigger; the size end tag just
                    // bounds the search inside getSyncSize.
                    int minSize = getSyncSize(reader, SizeRule, ruleName);
                    // Megabytes are turned into bytes in long arithmetic, for example 5 gives
                    // 5242880, so large values do not overflow int.
                    trigger = new SizeSyncTrigger(((long)minSize) * (1024L * 1024L));
                }

                /**
                 * this node indicates that the sync stream must be zipped
                 */
                if(zipStr.equals(currentElement)){
                    // The zip flag is set when the node is present, whatever its content.
                    zipRequired = true;
                }

                /**
                 * this node indicates the run concurrency
                 */
                if(concurrencyStr.equals(currentElement)){
                    concurrency = getConcurrency(reader, ruleName);
                }

                /**
                 * This node indicates the retard to apply for each rule created
                 */
                if(FCSRuleParser.retard.equals(currentElement)){
                	// With no retard node the step stays 0, so every derived rule also gets a
                	// retard of 0.
                	retard = getRetard(reader, ruleName);
                }

                /**
                 * this is the buslist source node
                 * any other tags inside the <buslist> tag will be ignored
                 */
                if(busListStr.equals(currentElement)){

                    // The buslist node must come after a type node, whose trigger is checked here.
                    if(null == trigger){
                        throw new IllegalArgumentException("Need to provide rule defintion before busList parameter");
                    }

                    // size triggered rules are not supported here
                    if(trigger instanceof SizeSyncTrigger){
                        throw new IllegalArgumentException("Size triggered rule can't have " + busListStr + " node");
                    }

                    // parse the content, test for param field
                    BusTNRIteratorSeed iteratorSeed = parseBusList(reader, ruleName);

                    // The factory is built once, and every rule that decorate is later applied to,
                    // base or derived, wraps this same factory. Each buslist or query node adds a
                    // decorator that wraps the ones added before it.
                    BusTNRIteratorFactory tnrIteratorFactory = new BusTNRIteratorFactory(iteratorSeed.getClassName(), iteratorSeed.getParams());

                    // the current rule is now decorated
                    decorate = decorate.andThen(rule -> new BusListRuleDecorator(rule, tnrIteratorFactory));
                }


                /**
                 * instantiate and initialize an iterator on a query
                 */
                if(queryStr.equals(currentElement) && (current == 1)){

                  // The query branch runs only on a start event, so the query end tag reached
                  // after the predicate does not start another query.
                  if(null == trigger){
                    throw new IllegalArgumentException("Need to provide rule defintion before busList parameter");
                     }

                  // size triggered rules are not supported here
                  if(trigger instanceof SizeSyncTrigger){
                    throw new IllegalArgumentException("Size triggered rule can't have " + queryStr + " node");
                  }

                  /**
                   * here we have a query node check the attributes
                   * the query is always written in the MQL form,
                   * so the [lang] attribute is not read
                   */
                  int attrCount = reader.getAttributeCount();
                  PredicateNode.QueryLangage queryLang = PredicateNode.QueryLangage.MQL;

                  if(attrCount > 2){
                    throw new IllegalArgumentException("To many attributes in " + queryStr + " node");
                  }

                  // now go to reach the predicate node
                  do {
                    // The predicate start tag must come before the query end tag;
                    // PredicateParser.doParse is called on that tag.
                    if(IsNodeStart(reader, "predicate")){
                      break;
                    }
                    else if(IsNodeEnd(reader, queryStr)){
                      throw new IllegalArgumentException("No predicate in " + queryStr + " node !");
                    }

                    // skip this
                    reader.next();
                  } while(true);

                  /*
                   * we have a predicate node, let's parse its content
                   */
                  StringBuffer m1Type         = new StringBuffer();
                  PredicateNode predicateNode = PredicateParser.doParse(reader, m1Type);
                  String query                = null;

                  try {
                    // the query equivalent, logged here; the abstraction reads the predicate itself
                    query          = predicateNode.toString(queryLang, null);
                    FCSSyncLogger.log(FCSSyncLogger.INFO, "parsed predicate <" + query + ">");
                  }
                  catch(Exception e){
                    // Any failure while building the query is rethrown with only its message, and
                    // the cause is dropped.
                    throw new IllegalArgumentException(e.getMessage());
                  }

                  // As with buslist, this factory is shared by every rule that decorate is applied
                  // to.
                  LogicalFileIteratorFactory iteratorFactory = new LogicalFileIteratorFactory(predicateNode);
                  decorate = decorate.andThen(rule -> new QueryRuleDecorator(rule, iteratorFactory));
              }

                // formats filter
                if(formatStr.equals(currentElement)){
                  formatsFilter = getFormatsFilter(reader, ruleName);
                  if(formatsFilter.size() <= 0 ){
                    throw new IllegalArgumentException("Empty " + formatStr + " list passed in " + formatStr + " tag for rule " + ruleName );
                  }
                }

              current = reader.next();
                continue;
            }
            // Reached only for an empty element name, which is stepped over.
            current = reader.next();
            continue;
        }

        if(null !=formatsFilter){
          // The format filter wraps the rule last, outside any buslist or query decorators.
          ArrayList<String> formats = formatsFilter;
          decorate = decorate.andThen(rule -> new FormatFilterRuleDecorator(rule, formats));
        }

        // A rule element with no type node is rejected like any other malformed rule.
        if(null == trigger){
            throw new IllegalArgumentException("Missing rule type in rule " + ruleName + " declaration");
        }
        // The base rule takes the last source and dest read, or null for either when none was
        // given.
        FCSSyncRule currentRule = new FCSSyncRule(ruleName, store, source, dest, trigger, concurrency, false, null);
        currentRule.setZipStreams(zipRequired);
        // From here currentRule is the decorated rule, and the names and settings copied into
        // derived rules are read through it.
        currentRule = decorate.apply(currentRule);

		// -----------------------------------------------------------------//
		// this code generates one rule per additional source / dest pair.
		// each generated rule gets a cumulated retard.

		// init local buffers
		int nextRetard = retard;
		String mDestName = currentRule.getDestName();
		String mSourceName = currentRule.getSourceName();

		// first, if the rule exists
		if (currentRule != null) {

			// keep the rule basename for destname decoration when needed
			String mBaseName = currentRule.getRuleName();
			Vector<FCSSyncRule> tmpv = new Vector<FCSSyncRule>();
			tmpv.add(currentRule);

			// if we have more than one source element
			if (mSources.size() > 1) {
				// With several sources, a rule is made for each source and dest pair. Pairs where
				// source equals dest are skipped, as is the pair that matches the base rule. Each
				// new rule adds one more retard step, for example a retard of 10 gives 10, 20, 30.
				for (int i = 0; i < mSources.size(); i++) {
					String source_item = mSources.get(i);

					// check if there is at least one dest
					if (mDests.size() > 0) {
						// Dests are taken in reading order within each source. For example, with
						// sources s1, s2 and dests d1, d2, the base pair is s2, d2, and the
						// derived rules are r_s1_d1, r_s1_d2 and r_s2_d1; a retard of 10 gives
						// them 10, 20 and 30.
						for (int j = 0; j < mDests.size(); j++) {
							String dest_item = mDests.get(j);

							// The base rule's dest is the last dest read, so a source other than
							// the base one is still paired with that dest.
							if ((dest_item.equals(mDestName) && source_item
									.equals(mSourceName))
									|| dest_item.equals(source_item)) {
								continue;
							}
							// Derived names are base_source_dest and are not put in rulesNameHash,
							// so they are never checked against declared rule names.
							tmpv.add(doCreateFrom(currentRule, decorate,
									(mBaseName + "_" + source_item + "_" + dest_item),
									source_item, dest_item, nextRetard));
							nextRetard += retard;
						}
					} else {
						// With several sources and no dest, each source is copied with the base
						// rule's dest, and the base rule's own source is copied too.
						tmpv.add(doCreateFrom(currentRule, decorate,
								(mBaseName + "_" + source_item), source_item, dest,nextRetard));
						nextRetard += retard;
					}
				}
			} else {
				// With one source and several dests, every dest other than the base dest and the
				// source gets its own rule.
				if (mDests.size() > 1) {
					// For example, a rule named r with source s and dests d1, d2, d3 has base dest
					// d3 and gives derived rules r_d1 and r_d2; a retard of 10 gives them 10 and
					// 20.
					for (int j = 0; j < mDests.size(); j++) {
						String dest_item = mDests.get(j);

						if (dest_item.equals(mDestName)
								|| dest_item.equals(mSourceName)) {
							continue;
						}
						tmpv.add(doCreateFrom(currentRule, decorate,
								(mBaseName + "_" + dest_item), mSourceName,
								dest_item, nextRetard));
						nextRetard += retard;
					}
				}
			}
			// The base rule always comes first in the list, followed by the derived rules.
			return tmpv;
		}
		return parsedRules;
	}

}
