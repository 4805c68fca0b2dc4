/*
 * Builds JavaScript source strings from DomElement descriptions held in
 * LeapCoreCache.webIdentifiers, using the attributes and texts for LeapCoreCache.currentLanguage.
 * Each element becomes a document.querySelector or querySelectorAll expression. That expression is
 * reused to focus or click the element, read its bounds, attach or detach a click handler that
 * reports anchor touches, or test groups of elements in buildMatchedIdsScript. buildClickListener
 * and getScript return null when the key is empty or not cached.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DomElement;
import is.leap.android.core.util.JsonUtils;

import is.leap.android.core.util.JsStrings;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMaker {

    /**
     * Example: anchorId 7 gives function (){ LEAP_JS_EVENTINTERFACE.onAnchorTouched(7)}, a handler
     * that calls the named JS interface object.
     */
    @SuppressLint("DefaultLocale")
    private static String anchorTouchFunction(int anchorId) {
        return String.format("function (){ %s.onAnchorTouched(%d)}",
                "LEAP_JS_EVENTINTERFACE", anchorId);
    }

    @SuppressLint("DefaultLocale")
    private static String clickFunctionName(int targetId) {
        return String.format("jinyClickFunction_%d", targetId);
    }

    private static StringBuilder buildElementSelector(DomElement element) {
        if (element == null) {
            return null;
        }
        // Example without attributes: tagName input with index 1 gives
        // document.querySelectorAll('input')[1]; index -1 gives document.querySelector('input'). A
        // null element gives null.
        int index = element.index;
        // an index selects one element out of document.querySelectorAll
        StringBuilder elementQuery = index > -1
                ? new StringBuilder("document.querySelectorAll")
                : new StringBuilder("document.querySelector");
        elementQuery.append("(")
                .append("'").append(element.tagName);

        // use all attributes in the queryselector
        Map<String, String> attributes = element.getAttribute(LeapCoreCache.currentLanguage);
        // Each attribute is appended inside the quoted tag selector as a selector built from "[",
        // the key, "=\"", the value and "\"]", so every attribute must match.
        if (attributes != null && !attributes.isEmpty()) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String selector = attributeSelector(entry);
                elementQuery.append(selector);
            }
        }
        elementQuery.append("'").append(")");
        if (index > -1) {
            elementQuery.append("[").append(index).append("]");
        }
        return elementQuery;
    }

    private static String attributeSelector(Map.Entry<String, String> entry) {
        return JsStrings.appendAndFinish(
                JsStrings.newBuilder("[").append(entry.getKey()).append("=\""),
                entry.getValue(), "\"]");
    }

    public static String buildClickListener(String flowClickListenerId,
                                            int tooltipId,
                                            boolean isRegistration) {
        if (flowClickListenerId == null || flowClickListenerId.isEmpty()) {
            return null;
        }
        DomElement domElement = LeapCoreCache.webIdentifiers.get(flowClickListenerId);
        if (domElement == null) {
            return null;
        }
        StringBuilder domElementStringBuilder = buildElementSelector(domElement);
        String domQuery = domElementStringBuilder.toString();
        String clickFunction = clickFunctionName(tooltipId);
        String removeClickListeners = removeClickListener(domQuery, clickFunction);
        // Registration first removes the handler stored under the same variable, then reassigns
        // the variable and attaches it, so repeated registration leaves one handler per tooltip.
        if (!isRegistration) {
            return removeClickListeners;
        }

        String script = "%s; var %s = %s; %s.addEventListener('click', %s);";
        return String.format(script, removeClickListeners, clickFunction,
                anchorTouchFunction(tooltipId), domQuery, clickFunction);
    }

    private static String removeClickListener(String domQuery,
                                              String clickFunction) {
        // The try/catch keeps a missing element or an undefined function from stopping the script
        // that follows.
        String script = "try { %s.removeEventListener('click',%s); } catch(ignored){ console.log('%s not defined. Ignored') }";
        return String.format(script,domQuery, clickFunction, clickFunction);
    }

    public static boolean isUsable(String value) {
        // The literal string "null" is rejected along with null and empty.
        return !(value == null || value.isEmpty() || value.equals("null"));
    }

    public static String getScript(String targetDataKey, String fnName) {
        if (targetDataKey == null || targetDataKey.isEmpty()) {
            return null;
        }
        DomElement elementData = LeapCoreCache.webIdentifiers.get(targetDataKey);
        if (elementData == null) {
            return null;
        }
        String targetTag = elementData.tagName;
        if (targetTag == null || targetTag.isEmpty()) {
            return null;
        }
        // fnName is both the javascript: prefix and the name assigned, e.g. javascript:focus =
        // function(){...}, so loading the string as a URL defines a global function; an fnName
        // outside the three cases gives an empty body.
        StringBuilder scriptBuilder = new StringBuilder(fnName);
        scriptBuilder.append(" = function(){");
        switch (fnName) {
            case "javascript:focus":
                StringBuilder element = buildElementSelector(elementData);
                // focus returns nothing, so a later evaluation yields "null".
                StringBuilder focusElement = element.append(".").append("focus()").append(";");
                scriptBuilder.append(focusElement);
                break;
            case "javascript:click":
                StringBuilder clickElement = buildElementSelector(elementData);
                StringBuilder clickQuery = clickElement
                        .append(".").append("click()").append(";");
                scriptBuilder.append(clickQuery);
                // click returns {"click_performed":true} as its result.
                scriptBuilder.append("return {");
                String clickMeta = "\"click_performed\":true";
                scriptBuilder.append(clickMeta);
                scriptBuilder.append("};");
                break;
            case "javascript:getAssistBounds":
                StringBuilder boundsElement = buildElementSelector(elementData);
                StringBuilder query = boundsElement
                        .append(".").append("getClientRects()").append("[0];");
                // The edges come from the element's first client rect; width and height come from
                // the screen, not the element.
                scriptBuilder.append("var position=");
                scriptBuilder.append(query);
                scriptBuilder.append("return {");
                scriptBuilder.append("\"top\":position.top,");
                scriptBuilder.append("\"left\":position.left,");
                scriptBuilder.append("\"right\":position.right,");
                scriptBuilder.append("\"bottom\":position.bottom,");
                scriptBuilder.append("\"width\":screen.width,");
                scriptBuilder.append("\"height\":screen.height");
                scriptBuilder.append("};");
                break;
        }
        scriptBuilder.append("}");
        return scriptBuilder.toString();
    }

    public static String buildMatchedIdsScript(Map<Integer, List<String>> domData) {
        if (domData == null || domData.isEmpty()) {
            return null;
        }
        // Example: {5: [a, b]} with both ids cached yields if(selA && selB){ids.push(5)}; the
        // function returns {ids:[...]} with each key whose elements all match.
        StringBuilder builder = new StringBuilder("javascript:getMatchedIds");
        builder.append(" = function(){var d={};var ");
        builder.append("ids").append("=[];");
        for (Map.Entry<Integer, List<String>> entry : domData.entrySet()) {
            List<String> domElementIds = entry.getValue();
            // An entry whose ids are all null, empty or uncached gets no if, so its block runs
            // unconditionally and its key is always pushed.
            if (domElementIds != null && !domElementIds.isEmpty()) {
                boolean appended = false;
                for (String domElementId : domElementIds) {
                    if (domElementId == null || domElementId.isEmpty()) {
                        continue;
                    }
                    DomElement domElement = LeapCoreCache.webIdentifiers.get(domElementId);
                    if (domElement == null) {
                        continue;
                    }
                    if (!appended) {
                        appendIf(builder);
                        appended = true;
                    }
                    appendConditions(builder, domElement);
                    builder.append(" && ");
                }
                String script = builder.toString();
                // Drops the " && " left after the last condition; builder.length() equals the
                // script length at this point.
                if (script.endsWith(" && ")) {
                    script = script.substring(0, builder.length() - " && ".length());
                    builder = new StringBuilder(script);
                }
                // Only closes the if when one was opened.
                if (appended) {
                    builder.append(")");
                }
            }
            builder.append("{");
            builder.append("ids").append(".push(").append(entry.getKey()).append(")}");
        }
        builder.append("d.")
                .append("ids")
                .append("=")
                .append("ids").append(";return d;}");
        return builder.toString();
    }

    private static void appendIf(StringBuilder builder) {
        builder.append("if(");
    }

    private static void appendConditions(StringBuilder builder, DomElement element) {
        // Example: a selector S with inner text Pay yields S&&S.innerText==="Pay"; text that is
        // empty for the current language leaves just S&&S, an existence check.
        StringBuilder domQuery = buildElementSelector(element);
        builder.append(domQuery);
        // Each extra check re-runs the selector and compares against the text for
        // LeapCoreCache.currentLanguage.
        if (element.hasInnerHtml()) {
            builder.append("&&");
            builder.append(domQuery);
            builder.append(innerHtmlCondition(element));
        }
        if (element.hasInnerText()) {
            builder.append("&&");
            builder.append(domQuery);
            builder.append(innerTextCondition(element));
        }
        if (element.hasValue()) {
            builder.append("&&");
            builder.append(domQuery);
            builder.append(valueCondition(element));
        }
    }

    private static String innerHtmlCondition(DomElement element) {
        String innerHTML = element.getInnerHtml(LeapCoreCache.currentLanguage);
        if (innerHTML == null || innerHTML.isEmpty()) {
            return "";
        }
        String condition = ".innerHTML===\"";
        return JsStrings.wrap(condition, innerHTML, "\"");
    }

    private static String innerTextCondition(DomElement element) {
        String innerText = element.getInnerText(LeapCoreCache.currentLanguage);
        if (innerText == null || innerText.isEmpty()) {
            return "";
        }
        String condition = ".innerText===\"";
        return JsStrings.wrap(condition, innerText, "\"");
    }

    private static String valueCondition(DomElement element) {
        String value = element.getValue(LeapCoreCache.currentLanguage);
        if (value == null || value.isEmpty()) {
            return "";
        }
        String condition = ".value===\"";
        return JsStrings.wrap(condition, value, "\"");
    }

    public static List<Integer> parseIntList(JSONObject data, String key) {
        try {
            // Returns null instead of throwing when JsonUtils.getIntList throws JSONException.
            return JsonUtils.getIntList(data, key, false);
        } catch (JSONException e) {
            return null;
        }
    }
}
