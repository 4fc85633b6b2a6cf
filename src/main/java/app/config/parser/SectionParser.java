/*
 * Turns one section's JSON object into a Section in a single pass. It reads scalar settings first,
 * then the section type, then the web_content block (selectors to remove, CSS rules, page
 * scripts), the features list, the left and right navigation bar buttons, the URL handlers and an
 * optional link policy, and passes them all to the Section constructor. Reading is delegated to
 * LinkUtilsKt helpers and to the NavBarTitle, NavBarButton and VoiceSearch parsers. An unknown
 * section type, script execution or feature type throws IllegalArgumentException, so one bad entry
 * rejects the whole section.
 */
package app.config.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.browser.links.LinkUtilsKt;
import app.config.model.BarcodeScannerFeature;
import app.config.model.CartFeature;
import app.config.model.ConfigRequest;
import app.config.model.CssRule;
import app.config.model.Feature;
import app.config.model.LinkPolicy;
import app.config.model.NavBarTitle;
import app.config.model.NavigationBarButtons;
import app.config.model.PageScript;
import app.config.model.ScriptExecution;
import app.config.model.ScriptSource;
import app.config.model.Section;
import app.config.model.SectionType;
import app.config.model.SelectorToRemove;
import app.config.model.UrlHandler;
import app.config.model.VoiceSearchFeature;
import app.config.model.VoiceSearchPosition;
import app.config.model.WebContent;

import kotlin.collections.EmptyList;

import java.util.ArrayList;
import java.util.List;

public final class SectionParser {
   public static final Section parse(final JsonObject input) {
      final String sectionTitle = LinkUtilsKt.getConfigNullableString(input, "title");
      final boolean showHardBackButton = LinkUtilsKt.getConfigBoolean(input, "show_transition_loader");
      final boolean preventZooming = LinkUtilsKt.getConfigBoolean(input, "prevent_zooming");
      // Unlike the other booleans, pull_to_refresh has an explicit default: a missing key yields
      // false.
      final boolean pullToRefresh = LinkUtilsKt.getConfigBooleanWithDefault(input, "pull_to_refresh", false);
      NavBarTitle navBarTitle = null;
      // navigation_bar is optional; without it the title stays null and is passed to Section as
      // null.
      if (input.has("navigation_bar")) {
         JsonObject navigationBar = input.getAsJsonObject("navigation_bar");
         navBarTitle = NavBarTitleParserKt.parseNavBarTitle(navigationBar);
      }

      final NavBarTitle navigationBarTitle = navBarTitle;
      final boolean allowScrollWhileLoading = LinkUtilsKt.getConfigBoolean(input, "allow_scroll_while_loading");
      // The JSON key loading_percentage_before_show supplies the pageWeight argument of Section.
      final int pageWeight = LinkUtilsKt.getConfigInt(input, "loading_percentage_before_show");
      final String type = LinkUtilsKt.getConfigString(input, "type");
      final SectionType sectionType;
      // Only three type strings are accepted; any other, for example "tab", throws with the
      // message "Wrong section type - tab".
      switch (type) {
      case "login_page":
         sectionType = SectionType.LoginPage;
         break;
      case "media_library":
         sectionType = SectionType.MediaLibrary;
         break;
      case "url":
         sectionType = SectionType.Url;
         break;
      default:
         String message = "Wrong section type - " + type;
         throw new IllegalArgumentException(message);
      }

      final String url = LinkUtilsKt.getConfigString(input, "url");
      final ConfigRequest icon = LinkUtilsKt.getConfigNullableImage(input, "image");
      final ConfigRequest activeIcon = LinkUtilsKt.getConfigNullableImage(input, "active_image");
      final List<String> urlHints = LinkUtilsKt.getConfigStringArray(input, "redirect_hints");

      // web_content is read with no presence check, while every list inside it is optional.
      final JsonObject webContentJson = input.getAsJsonObject("web_content");
      final String shoppingToRemove = LinkUtilsKt.getConfigNullableString(webContentJson, "shopping_cart_counter_selector");
      List selectorsToRemove;
      if (webContentJson.has("selectors_to_remove")) {
         JsonArray selectorsArray = webContentJson.getAsJsonArray("selectors_to_remove");
         // An empty array and a missing key both give Kotlin's shared EmptyList rather than a new
         // ArrayList, so later code sees the same empty list in either case; css and scripts below
         // follow the same pattern.
         if (selectorsArray.size() == 0) {
            selectorsToRemove = EmptyList.INSTANCE;
         } else {
            List parsedSelectors = new ArrayList();
            for (JsonElement arrayItem : selectorsArray) {
               JsonObject jsonItem = arrayItem.getAsJsonObject();
               String label = LinkUtilsKt.getConfigString(jsonItem, "label");
               String selectorToRemove = LinkUtilsKt.getConfigString(jsonItem, "selector_to_remove");
               String subSelectorToCheck = LinkUtilsKt.getConfigNullableString(jsonItem, "sub_selector_to_check");
               // Optional match conditions are normalised to "" so SelectorToRemove never receives
               // null for them; an item with only label and selector_to_remove gets two empty
               // strings.
               if (subSelectorToCheck == null) {
                  subSelectorToCheck = "";
               }

               String innerHtmlToCheck = LinkUtilsKt.getConfigNullableString(jsonItem, "innerHTML_to_check");
               if (innerHtmlToCheck == null) {
                  innerHtmlToCheck = "";
               }

               parsedSelectors.add(new SelectorToRemove(label, selectorToRemove, subSelectorToCheck, innerHtmlToCheck));
            }

            selectorsToRemove = parsedSelectors;
         }
      } else {
         selectorsToRemove = EmptyList.INSTANCE;
      }

      List css;
      if (webContentJson.has("css")) {
         JsonArray cssArray = webContentJson.getAsJsonArray("css");
         if (cssArray.size() == 0) {
            css = EmptyList.INSTANCE;
         } else {
            List parsedCss = new ArrayList();
            for (JsonElement arrayItem : cssArray) {
               JsonObject jsonItem = arrayItem.getAsJsonObject();
               // Each CSS item needs label, selector and properties, and the three strings go to
               // CssRule in that order.
               parsedCss.add(new CssRule(LinkUtilsKt.getConfigString(jsonItem, "label"), LinkUtilsKt.getConfigString(jsonItem, "selector"), LinkUtilsKt.getConfigString(jsonItem, "properties")));
            }

            css = parsedCss;
         }
      } else {
         css = EmptyList.INSTANCE;
      }

      List scripts;
      if (webContentJson.has("scripts")) {
         JsonArray scriptsArray = webContentJson.getAsJsonArray("scripts");
         if (scriptsArray.size() == 0) {
            scripts = EmptyList.INSTANCE;
         } else {
            List parsedScripts = new ArrayList();
            for (JsonElement arrayItem : scriptsArray) {
               JsonObject jsonItem = arrayItem.getAsJsonObject();
               String label = LinkUtilsKt.getConfigString(jsonItem, "label");
               ScriptSource script = new ScriptSource(LinkUtilsKt.getConfigString(jsonItem, "script"));
               String execution = LinkUtilsKt.getConfigString(jsonItem, "execution");
               ScriptExecution scriptExecution;
               // The execution string picks when the script runs; an unknown value throws without
               // naming the bad value, unlike the section-type error.
               switch (execution) {
               case "document_end":
                  scriptExecution = ScriptExecution.DocumentEnd;
                  break;
               case "continuous":
                  scriptExecution = ScriptExecution.Continuous;
                  break;
               case "document_start":
                  scriptExecution = ScriptExecution.DocumentStart;
                  break;
               default:
                  throw new IllegalArgumentException("Wrong script execution type");
               }

               parsedScripts.add(new PageScript(label, script, scriptExecution));
            }

            scripts = parsedScripts;
         }
      } else {
         scripts = EmptyList.INSTANCE;
      }

      // shoppingToRemove may be null here, but the three lists are never null: at worst they are
      // EmptyList.
      final WebContent webContent = new WebContent(shoppingToRemove, selectorsToRemove, css, scripts);
      final List<Feature> features = new ArrayList<>();
      // features has no empty-array shortcut: an empty array gives an empty ArrayList.
      for (JsonElement item : input.getAsJsonArray("features")) {
         JsonObject featureJson = item.getAsJsonObject();
         String featureType = LinkUtilsKt.getConfigString(featureJson, "type");
         Feature feature;
         switch (featureType) {
         case "barcode_scanner": {
            // The barcode scanner reuses VoiceSearchParser for its position, so both feature kinds
            // share the same position parsing.
            VoiceSearchPosition voiceSearchPosition = VoiceSearchParser.parseVoiceSearchPosition(featureJson);
            String urlPattern = LinkUtilsKt.getConfigString(featureJson, "url_pattern");
            feature = new BarcodeScannerFeature(voiceSearchPosition, urlPattern);
            break;
         }
         case "cart": {
            boolean showZero = LinkUtilsKt.getConfigBoolean(featureJson, "show_0");
            feature = new CartFeature(showZero);
            break;
         }
         case "voice_search": {
            VoiceSearchPosition voiceSearchPosition = VoiceSearchParser.parseVoiceSearchPosition(featureJson);
            // Only the voice search icon is optional; language and url_pattern use the
            // non-nullable getter.
            ConfigRequest featureIcon = LinkUtilsKt.getConfigNullableImage(featureJson, "icon");
            String language = LinkUtilsKt.getConfigString(featureJson, "language");
            String urlPattern = LinkUtilsKt.getConfigString(featureJson, "url_pattern");
            feature = new VoiceSearchFeature(voiceSearchPosition, featureIcon, language, urlPattern);
            break;
         }
         default:
            throw new IllegalArgumentException("Wrong feature type");
         }

         features.add(feature);
      }

      // Both button arrays are parsed the same way, each element through parseNavBarState, into
      // lists presized to the array length so that order matches the JSON.
      JsonObject jsonButtons = input.getAsJsonObject("navigation_bar_buttons");
      JsonArray leftButtonsArray = jsonButtons.getAsJsonArray("left_buttons");
      List leftButtons = new ArrayList(leftButtonsArray.size());
      for (JsonElement button : leftButtonsArray) {
         leftButtons.add(NavBarButtonParserKt.parseNavBarState(button.getAsJsonObject()));
      }

      JsonArray rightButtonsArray = jsonButtons.getAsJsonArray("right_buttons");
      List rightButtons = new ArrayList(rightButtonsArray.size());
      for (JsonElement button : rightButtonsArray) {
         rightButtons.add(NavBarButtonParserKt.parseNavBarState(button.getAsJsonObject()));
      }

      final NavigationBarButtons navigationBarButtons = new NavigationBarButtons(leftButtons, rightButtons);
      // Gson's getAsJsonArray returns null for an absent key, so a missing handles_urls becomes
      // EmptyList and the loop below adds nothing.
      Iterable handlesUrls = input.getAsJsonArray("handles_urls");
      if (handlesUrls == null) {
         handlesUrls = EmptyList.INSTANCE;
      }

      final List<UrlHandler> handlers = new ArrayList<>();
      for (JsonElement handlesUrlsItem : (Iterable<JsonElement>) handlesUrls) {
         // Each handler object becomes a UrlHandler through getConfigCheckByUrl, keeping array
         // order.
         handlers.add(LinkUtilsKt.getConfigCheckByUrl(handlesUrlsItem.getAsJsonObject()));
      }

      // The link policy is null when external_links is absent; when it is present, the helper
      // receives the whole section object, not just that member.
      final LinkPolicy politics = !input.has("external_links") ? null : LinkUtilsKt.getConfigExternalLinksPolitics(input);
      // The value read from show_transition_loader fills the showHardBackButton position of the
      // constructor.
      return new Section(sectionTitle, icon, activeIcon, sectionType, url, pageWeight, allowScrollWhileLoading, showHardBackButton, preventZooming, pullToRefresh, navigationBarTitle, navigationBarButtons, webContent, features, urlHints, handlers, politics);
   }
}
