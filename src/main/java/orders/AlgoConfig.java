/*
 * Turns the algo configuration JSON carried in an account message header into an in-memory
 * catalogue of algos, each with its parameters sorted by GUI rank and each parameter with its
 * enable conditions and legal values. load reads the contract id and the JSON from the header,
 * hands the JSON to parseAlgos, and wraps the returned map and list in an AlgoConfig. If parsing
 * fails in any way, the result is an empty catalogue rather than an exception. Algos can be looked
 * up by id through the map or walked in JSON order through the list.
 */
package orders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contract.ConidExchange;
import fields.AccountFields;
import messages.AccountMessage;
import util.StringUtils;
import utils.BaseRequestHolder;
import utils.LogUtils;

public class AlgoConfig {

    /**
     * Shared, stateless comparator; parseAlgos uses it to order the parameter list of every algo.
     */
    public static final GuiRankComparator guiRankComparator = new GuiRankComparator();
    public final ConidExchange exchange;
    /**
     * Keyed by algo id; when ids repeat, the last algo with that id wins here, while the list
     * keeps all of them.
     */
    public final Map /*<String, Algo>*/ algosById;
    /**
     * Algos in the order they appeared in the JSON "algos" array.
     */
    public final Collection /*<Algo>*/ algos;

    public AlgoConfig(ConidExchange exchange, Map /*<String, Algo>*/ algosById, Collection /*<Algo>*/ algos) {
        this.exchange = exchange;
        // Both containers are copied into new ones, so later changes to the caller's map or
        // collection do not reach this config; the Algo objects themselves are shared.
        this.algosById = new HashMap( algosById );
        this.algos = new ArrayList( algos );
    }

    /**
     * Throws JSONException when the text is not a JSON object or when an algos or parameters
     * element is not an object. A missing "algos" array is not an error: it is logged and gives an
     * empty result. The returned holder has the id map first and the ordered list second, which is
     * the order load reads them back in.
     */
    public static BaseRequestHolder parseAlgos(String algoConfigJson) throws JSONException {
        Map /*<String, Algo>*/ algosById = new HashMap();
        Collection /*<Algo>*/ algos = new ArrayList();
        JSONObject root = new JSONObject( algoConfigJson );
        JSONArray jsonAlgos = root.optJSONArray( "algos" );
        if( jsonAlgos != null ) {
            for (int i = 0; i < jsonAlgos.length(); i++) {
                JSONObject jsonAlgo = jsonAlgos.getJSONObject( i );
                // optString yields an empty string for a missing key, so an algo without "id" is
                // stored under the empty key.
                String id = jsonAlgo.optString( "id" );
                String name = jsonAlgo.optString( "name" );
                String description = jsonAlgo.optString( "description" );
                List /*<AlgoParameter>*/ params = new ArrayList();
                JSONArray jsonParameters = jsonAlgo.optJSONArray( "parameters" );
                if( jsonParameters != null ) {
                    for (int j = 0; j < jsonParameters.length(); j++) {
                        params.add( new AlgoParameter( jsonParameters.getJSONObject( j ) ) );
                    }
                }

                // Collections.sort is stable, so parameters with equal guiRank keep their JSON
                // order; a parameter without guiRank ranks as 0 and sorts ahead of positive ranks.
                // Example: ranks 3, 0, 3, 1 become 0, 1, 3, 3, with the two 3s in their original
                // order.
                Collections.sort(params,guiRankComparator);

                Algo algo = new Algo( id, name, description, params );
                algosById.put( id, algo );
                algos.add( algo );
            }
        } else {
            LogUtils.logError("AlgoConfigResponse.parseAlgosJson:incorrect JSON "+algoConfigJson);
        }
        return new BaseRequestHolder( algosById, algos );
    }

    /**
     * Does not throw on bad configuration JSON: the catch covers Throwable, so malformed JSON or
     * any runtime error while parsing is logged and replaced by an empty map and list. The
     * contract id is read before the try, so a failure there is not caught.
     */
    public static AlgoConfig load(AccountMessage message) {
        ConidExchange conidExchange = new ConidExchange( AccountFields.CONIDEX.readString( message.getHeader() ) );
        BaseRequestHolder algosAndAlgosById;
        try {
            algosAndAlgosById = parseAlgos( AccountFields.ALGO_CONFIG.readString( message.getHeader() ) );
        } catch( Throwable t ) {
            LogUtils.logErrorWithCause( "Failed to parse IBALGO config", t );
            algosAndAlgosById = new BaseRequestHolder( Collections.EMPTY_MAP, Collections.emptyList() );
        }
        // The casts rely on parseAlgos and the fallback both putting the map first and the
        // collection second in the holder.
        return new AlgoConfig( conidExchange, (Map) algosAndAlgosById.getFirst(), (Collection) algosAndAlgosById.getSecond() );
    }

    public Collection /*<Algo>*/ getAlgos() {
        return algos;
    }

    public Algo getAlgo(String algoId) {
        // Returns null for an id that is not in the catalogue.
        return (Algo) algosById.get( algoId );
    }

    @Override
    public String toString() {
        // Lists algos from the map values: one per distinct id, in HashMap order rather than JSON
        // order.
        return exchange + ":\n" +
                LogUtils.join( new ArrayList( algosById.values() ), "\n" );
    }

    /**
     * One configurable input of an algo, built from a single JSON object; absent keys take the
     * org.json opt defaults (empty string, false, 0), except the numeric bounds.
     */
    public static class AlgoParameter {
        public final List /*<String>*/ legalStrings = new ArrayList();
        public final List /*<AlgoCondition>*/ enabledConditions = new ArrayList();
        public final String id;
        public final String name;
        public final String description;
        public final boolean required;
        public final String valueClassName;
        public final double minValue;
        public final double maxValue;
        public final String defaultValue;
        public final int guiRank;
        public final boolean priceMarketRule;

        public AlgoParameter(JSONObject jsonParam) {
            id = jsonParam.optString( "id" );
            name = jsonParam.optString( "name" );
            description = jsonParam.optString( "description" );
            required = jsonParam.optBoolean( "required" );
            valueClassName = jsonParam.optString( "valueClassName" );
            // Both bounds default to Double.MAX_VALUE when missing, and toString treats that
            // value, or 0, as unset.
            minValue = jsonParam.optDouble( "minValue", Double.MAX_VALUE );
            maxValue = jsonParam.optDouble( "maxValue", Double.MAX_VALUE );
            defaultValue = jsonParam.optString( "defaultValue" );
            guiRank = jsonParam.optInt( "guiRank" );
            priceMarketRule = jsonParam.optBoolean( "priceMarketRule" );

            JSONArray jsonEnabledConditions = jsonParam.optJSONArray( "enabledConditions" );
            if (jsonEnabledConditions != null) {
                for (int i=0; i < jsonEnabledConditions.length(); i++) {
                    // Each entry is a condition string parsed by AlgoCondition; entries are read
                    // through optString.
                    enabledConditions.add( new AlgoCondition( jsonEnabledConditions.optString(i) ) );
                }
            }

            JSONArray jsonLegalStrings = jsonParam.optJSONArray( "legalStrings" );
            if (jsonLegalStrings != null) {
                for (int i=0; i < jsonLegalStrings.length(); i++) {
                    legalStrings.add( jsonLegalStrings.optString(i) );
                }
            }
        }

        /**
         * Static accessor used by GuiRankComparator.
         */
        public static int getGuiRank( AlgoParameter param ) {
            return param.guiRank;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getDescription() {
            return description;
        }

        public List /*<AlgoCondition>*/ getEnabledConditions() {
            return enabledConditions;
        }

        public String getId() {
            return id;
        }

        @Override
        public boolean equals( Object o ) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlgoParameter that = (AlgoParameter) o;
            return StringUtils.equal( id,that.id );
        }

        public List /*<String>*/ getLegalStrings() {
            return legalStrings;
        }

        public double getMaxValue() {
            return maxValue;
        }

        public double getMinValue() {
            return minValue;
        }

        public String getName() {
            return name;
        }

        public boolean isRequired() {
            return required;
        }

        public String getValueClassName() {
            return valueClassName;
        }

        @Override
        public String toString() {
            // Only fields that differ from their empty or default value are appended, which keeps
            // log lines short; id and name are always present.
            StringBuilder sb = new StringBuilder( "id:"+id );

            sb.append( ", name:" ).append( name );
            if (StringUtils.isNotBlank( description )) sb.append( ", desc:" ).append( description );
            if (required) sb.append( ", required" );
            if (StringUtils.isNotBlank( valueClassName )) sb.append( ", className:" ).append( valueClassName );
            if (!LogUtils.isZeroOrMax( minValue )) sb.append( ", minV:" ).append( minValue );
            if (!LogUtils.isZeroOrMax(maxValue)) sb.append( ", maxnV:" ).append( maxValue );
            if (!StringUtils.isBlank( defaultValue )) sb.append( ", defV:" ).append( defaultValue );
            if (!StringUtils.isUnset(guiRank)) sb.append( ", guiRank:" ).append( guiRank );
            if (!LogUtils.isEmpty( legalStrings )) sb.append( ", legalStr:" ).append( legalStrings );
            if (!StringUtils.isFalse( priceMarketRule )) sb.append( ", priceMktRules:" ).append( priceMarketRule );
            if (LogUtils.isNotEmpty( enabledConditions )) sb.append( ", enabledConditions:" ).append( enabledConditions );
            return sb.toString();
        }
    }

    /**
     * A parsed enable condition of the form orderType:key:operator:value. Example: "X:k:=:no"
     * gives an order type lookup of "X", key "k", expected true and value "no".
     */
    public static class AlgoCondition {
        public final String expression;
        public final OrderTypeToken orderType;
        public final String key;
        public final Boolean expected;
        public final String value;

        public AlgoCondition(String expression) {
            this.expression = expression;
            List /*<String>*/ conditionParts = StringUtils.split( expression, ":", true);
            // Anything other than exactly four parts leaves the condition empty: order type EMPTY
            // and a null key, expected and value, so getValue returns null and isNegated returns
            // false.
            if (LogUtils.isEmpty( conditionParts ) || conditionParts.size() != 4) {
                orderType = OrderTypeToken.EMPTY;
                key = null;
                expected = null;
                value = null;
            } else {
                String typeCode = (String) conditionParts.get(0);
                orderType = OrderTypeToken.findByDisplayName( typeCode );
                if (StringUtils.equalObjects( orderType, OrderTypeToken.EMPTY )) LogUtils.logError( "AlgoConfigResponse.AlgoConditions: failed to find Order Type "+typeCode );
                key = (String) conditionParts.get( 1 );
                // expected is true only when the operator part equals "="; any other operator text
                // makes it false.
                expected = LogUtils.equalsIgnoreCaseNullable( (String) conditionParts.get( 2 ),"=" );
                String symbolValue = (String) conditionParts.get( 3 );
                value = symbolValue;
            }

        }

        public boolean isNegated() {
            // True only for an "=" condition whose value is "no" in any letter case, such as
            // "X:k:=:No".
            return Boolean.TRUE.equals( expected ) && LogUtils.equalsIgnoreCaseNullable( value, "no" );
        }

        public OrderTypeToken getOrderType() {
            return orderType;
        }

        public String getValue() {
            // The value counts only for an "=" condition; for any other operator this returns
            // null.
            return Boolean.TRUE.equals( expected ) ? value : null;
        }

        @Override
        public String toString() {
            return expression;
        }

    }


    /**
     * A named algo with its rank-sorted parameter list; the list is held by reference, not copied.
     */
    public static class Algo {

        public final String id;
        public final String name;
        public final String description;
        public final List /*<AlgoParameter>*/ parameters;

        public Algo(String id, String name, String description, List /*<AlgoParameter>*/ parameters) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.parameters = parameters;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List /*<AlgoParameter>*/ getParameters() {
            return parameters;
        }

        /**
         * Replaces the contents in place, so anyone holding the list from getParameters sees the
         * new parameters. The argument must be a different list, because clearing first would
         * otherwise empty it before the copy.
         */
        public void setParameters(List /*<AlgoParameter>*/ parameters) {
            this.parameters.clear();
            this.parameters.addAll( parameters );
        }

        @Override
        public boolean equals( Object o ) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Algo that = (Algo) o;
            return StringUtils.equal( id, that.id );
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder( "id:"+id );
            sb.append( ", name:" ).append( name );
            if (StringUtils.isNotBlank( description )) sb.append( ", desc:" ).append( description );
            if (!LogUtils.isEmpty( parameters )) sb.append( ", params:" ).append( parameters );
            return sb.toString();
        }
    }

    /**
     * Raw Comparator over AlgoParameter; any other element type fails with ClassCastException in
     * compare.
     */
    public static class GuiRankComparator implements Comparator {

        public int compareGuiRank( AlgoParameter first, AlgoParameter second ) {
            // Integer.compare orders by ascending guiRank without the overflow that subtracting
            // the ranks could hit.
            return Integer.compare( AlgoParameter.getGuiRank( first ), AlgoParameter.getGuiRank(second) );
        }

        @Override
        public int compare( Object o1, Object o2 ) {
            return compareGuiRank( (AlgoParameter) o1,(AlgoParameter) o2 );
        }

    }
}
