/*
 * Holds a tree of configuration beans for write requests: how they are matched and parsed, how
 * submits are processed, how pending items are shown, and how values are refreshed. Each nested
 * type has getters, setters and a validate method. The outer validate walks every non-null
 * section, so one call checks the whole tree, and for a pending item that cannot be edited it also
 * fills in a default script injection. ParsedRequestValue does the real work: it pulls a value
 * from a URL, header block or body with a regex group, or slices a binary body, and returns a
 * String or a CachedBody. DisplayNameConfig and WriteResponseConfig take those values and replace
 * '%%NAME%%' tokens in a display name or in their own match patterns.
 */
package com.velledex.common.config;

import app.cache.error.WrappedException;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import net.jalvovia.util.UrlUtils;
import app.cache2.CachedBody;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WriteRequestConfig extends RequestMatcherConfig {
	private static final long serialVersionUID = -8283794644422654092L;
			
	/**
	 * Pairs a regex ('in') with a replacement ('out'). applyReplacement uses String.replaceAll, so
	 * every match of 'in' is replaced, and a '$' or '\' in 'out' is read as a group reference or
	 * escape, not as literal text.
	 */
	public static class ReplacementValuesConfig implements MoboConfigBase {
		private static final long serialVersionUID = -6987620083353458471L;
		private String in;
		private String out;
		
		public String applyReplacement(String sourceString) {
			return sourceString.replaceAll(in, out);
		}
		public String getIn() {
			return in;
		}
		public String getOut() {
			return out;
		}
		public void setIn(String in) {
			this.in = in;
		}
		
		/**
		 * Example: the configured four characters '\r\n' become two characters, a CR and an LF.
		 * Other backslash sequences stay as typed and replaceAll later reads them as escapes. A
		 * null argument throws NullPointerException at the first replace.
		 */
		public void setOut(String out) {
			// Special case, need to convert \r and \n to real characters
			// that these represent. To catch other character, consider
			// writing a conversion loop to take care of the general
			// case
			this.out = out.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
			/*
			 * Nothing constrained
			 */
		}
		
		public String toString() {
			return "Replacement: in: '" + in + "' out: '" + out + "'"; 
		}
	}
	
	/**
	 * Both parts are optional, and validate checks only the parts that are set.
	 */
	public static class DisplayMetadataConfig implements MoboConfigBase {
		private static final long serialVersionUID = -1205946470484481928L;
		private ParsedRequestValue itemName;
		private ParsedRequestValue itemLocation;
		
		public ParsedRequestValue getItemLocation() {
			return itemLocation;
		}
		public ParsedRequestValue getItemName() {
			return itemName;
		}
		public void setItemLocation(ParsedRequestValue itemLocation) {
			this.itemLocation = itemLocation;
		}
		public void setItemName(ParsedRequestValue itemName) {
			this.itemName = itemName;
		}
		@Override
		public void validate() throws IllegalArgumentException {
			if (itemName != null) {
				itemName.validate();
			}
			if (itemLocation != null) {
				itemLocation.validate();
			}
		}
	}
	
	/**
	 * validate requires exactly one of match and destSelector. arg is not checked.
	 */
	public static class DomModeConfig implements MoboConfigBase {
		private static final long serialVersionUID = 2799479499205974503L;
		private String arg;
		private String destSelector;
		private String match;
		
		public String getArg() {
			return arg;
		}
		public String getDestSelector() {
			return destSelector;
		}
		public String getMatch() {
			return match;
		}
		public void setArg(String arg) {
			this.arg = arg;
		}
		public void setDestSelector(String destSelector) {
			this.destSelector = destSelector;
		}
		public void setMatch(String match) {
			this.match = match;
		}
		@Override
		public void validate() throws IllegalArgumentException {
			if (match == null && destSelector == null) {
				throw new IllegalArgumentException("Must specify either match or destSelector");
			}
			
			if (match != null && destSelector != null) {
				throw new IllegalArgumentException("Can't specify both match and destSelector");
			}
		}
	}

	public static class ExcludedInputsConfig implements MoboConfigBase {
		private static final long serialVersionUID = 5701620724190240552L;
		private String name;
		
		public String getName() {
			return name;
		}
		
		/**
		 * Compares exactly and case-sensitively through String.equals. A null otherName gives
		 * false.
		 */
		public boolean isExcluded(String otherName) {
			boolean toRet = false;
			toRet = name.equals(otherName);
			return toRet;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	/***
	 * Used to configure just those items that can be configured via
	 * the FormRecreate data structure
	 * 
	 */
	public static class FormRecreateConfig implements MoboConfigBase {
		private static final long serialVersionUID = 5701620724190240552L;
		private boolean useSubmittedFormHtml = false;
		private ExcludedInputsConfig[] excludedInputs;
		private FormControlTransformsConfig[] formControlTransforms;
		private DomModeConfig[] domMode;
		
		public DomModeConfig[] getDomMode() {
			return domMode;
		}
		public ExcludedInputsConfig[] getExcludedInputs() {
			return excludedInputs;
		}
		public FormControlTransformsConfig[] getFormControlTransforms() {
			return formControlTransforms;
		}
		public boolean getUseSubmittedFormHtml() {
			return useSubmittedFormHtml;
		}
		/**
		 * Scans the exclusions in order and stops at the first whose name equals the argument.
		 * With no exclusions configured, every input is kept (false).
		 */
		public boolean isExcludedInput(String name) {
			boolean toRet = false;
			
			if (excludedInputs != null) {
				for (ExcludedInputsConfig cfg : excludedInputs) {
					if (cfg.isExcluded(name)) {
						toRet = true;
						break;
					}
				}
			}
			
			return toRet;
		}
		public void setDomMode(DomModeConfig[] domModes) {
			this.domMode = domModes;
		}
		public void setExcludedInputs(ExcludedInputsConfig[] excludedInputs) {
			if (excludedInputs != null) {
				this.excludedInputs = excludedInputs.clone();
			}
		}
		public void setFormControlTransforms(FormControlTransformsConfig[] transforms) {
			this.formControlTransforms = transforms;
		}
		public void setUseSubmittedFormHtml(boolean useSubmittedFormHtml) {
			this.useSubmittedFormHtml = useSubmittedFormHtml;
		}
		@Override
		public void validate() throws IllegalArgumentException {
			if (excludedInputs != null) {
				for (ExcludedInputsConfig input : excludedInputs) {
					input.validate();
				}
			}
			if (domMode != null) {
				for (DomModeConfig odm : domMode) {
					odm.validate();
				}
			}
			if (formControlTransforms != null) {
				for (FormControlTransformsConfig transform : formControlTransforms) {
					transform.validate();
				}
			}
		}
		
		
	}

	public static class SubmitHandlerVariableConfig implements MoboConfigBase {
		private static final long serialVersionUID = -4147717869452389428L;

		private String source;
		private String name;
		private String value;
		
		public String getName() {
			return name;
		}
		public String getSource() {
			return source;
		}
		public String getValue() {
			return value;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setSource(String source) {
			this.source = source;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		public void validate() throws IllegalArgumentException {
			/*
			 * Nothing constrained
			 */
		}

	}

	public static class SubmitConfig implements MoboConfigBase {
		private static final long serialVersionUID = 5586877661228095320L;
		
		private ResponseHandlerConfig responseHandler;
		private String resubmittedStatus;
		private PreSubmitProcessingConfig[] preSubmitProcessors;
		private PostSubmitProcessingConfig[] postSubmitProcessors;
		private String forceOverwriteHandler;
		
		public String getForceOverwriteHandler() {
			return forceOverwriteHandler;
		}
		public PostSubmitProcessingConfig[] getPostSubmitProcessors() {
			return postSubmitProcessors;
		}
		public PreSubmitProcessingConfig[] getPreSubmitProcessors() {
			return preSubmitProcessors;
		}
		public ResponseHandlerConfig getResponseHandler() {
			return responseHandler;
		}
		/**
		 * Callers must handle WrappedException. An unset status is reported by throwing, never by
		 * returning null.
		 */
		public String getResubmittedStatus() throws WrappedException {
			if (resubmittedStatus == null) {
				throw new WrappedException("No resubmitted status defined");
			}
			
			return resubmittedStatus;
		}
		public void setForceOverwriteHandler(String forceOverwriteHandler) {
			this.forceOverwriteHandler = forceOverwriteHandler;
		}
		public void setPostSubmitProcessors(
				PostSubmitProcessingConfig[] postSubmitProcessingConfigs) {
			
			this.postSubmitProcessors = postSubmitProcessingConfigs;
		}
		public void setPreSubmitProcessors(PreSubmitProcessingConfig[] preSubmitProcessingConfigs) {
			this.preSubmitProcessors = preSubmitProcessingConfigs.clone();
		}
		public void setResponseHandler(ResponseHandlerConfig responseHandler) {
			this.responseHandler = responseHandler;
		}
		public void setResubmittedStatus(String resubmittedStatus) {
			this.resubmittedStatus = resubmittedStatus;
		}
		/**
		 * Checks each pre-submit and post-submit processor and the response handler when they are
		 * present. resubmittedStatus and forceOverwriteHandler are not checked.
		 */
		@Override
		public void validate() throws IllegalArgumentException {
			if (preSubmitProcessors != null) {
				for (PreSubmitProcessingConfig psr : preSubmitProcessors) {
					psr.validate();
				}
			}
			if (postSubmitProcessors != null) {
				for (PostSubmitProcessingConfig psr : postSubmitProcessors) {
					psr.validate();
				}
			}
			if (responseHandler != null) {
				responseHandler.validate();
			}
		}
	}
	
	/**
	 * By default a pending item can be edited, opened and viewed, and it uses neither the original
	 * URL nor the request cookies.
	 */
	public static class PendingConfig implements MoboConfigBase {
		private static final long serialVersionUID = -8909674819384173939L;
		private boolean canEdit = true;
		private DisplayNameConfig displayName;
		private boolean useOriginalUrl = false;
		private boolean useRequestCookies = false;
		private boolean canOpen = true;
		private ReplacementConfig blockEditInjection = null;
		private boolean isViewable = true;
		private WriteResponseConfig[] onOpenPendingResponse;
		private FormRecreateConfig formRecreate;
		
		/**
		 * Throws unless an injection was set or validate has filled in the default. When canEdit
		 * is false, validate should run before this is read.
		 */
		public ReplacementConfig getBlockEditInjection() throws WrappedException {
			if (blockEditInjection == null) {
				throw new WrappedException("No blockEditInjection configured");
			}
			return blockEditInjection;
		}
		public DisplayNameConfig getDisplayName() {
			return displayName;
		}
		public FormRecreateConfig getFormRecreate() {
			return formRecreate;
		}
		public WriteResponseConfig[] getOnOpenPendingResponse() {
			return onOpenPendingResponse;
		}
		public boolean getUseOriginalUrl() {
			return useOriginalUrl;
		}
		public boolean getUseRequestCookies() {
			return useRequestCookies;
		}
		public boolean isCanEdit() {
			return canEdit;
		}
		public boolean isCanOpen() {
			return canOpen;
		}
		public boolean isViewable() {
			return isViewable;
		}
		public void setBlockEditInjection(ReplacementConfig editInjection) {
			blockEditInjection = editInjection;
		}
		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}
		public void setCanOpen(boolean canOpen) {
			this.canOpen = canOpen;
		}
		public void setDisplayName(DisplayNameConfig displayName) {
			this.displayName = displayName;
		}
		public void setFormRecreate(FormRecreateConfig formRecreate) {
			this.formRecreate = formRecreate;
		}
		public void setOnOpenPendingResponse(WriteResponseConfig[] onOpenPendingResponses) {
			this.onOpenPendingResponse = onOpenPendingResponses.clone();
		}
		public void setUseOriginalUrl(boolean useOriginalUrl) {
			this.useOriginalUrl = useOriginalUrl;
		}
		public void setUseRequestCookies(boolean useRequestCookies) {
			this.useRequestCookies = useRequestCookies;
		}
		public void setViewable(boolean isViewable) {
			this.isViewable = isViewable;
		}

		@Override
		public void validate() throws IllegalArgumentException {
			
			if (onOpenPendingResponse != null) {
				for (WriteResponseConfig response : onOpenPendingResponse) {
					response.validate();
				}
			}
			if (formRecreate != null) {
				formRecreate.validate();
			}
			if (displayName != null) {
				displayName.validate();
			}
			// Non-editable items get a default script injection that
			// notifies the user and disables the edit action
			if (!canEdit && blockEditInjection == null) {
				// The pattern matches the closing body tag in any letter case, for example
				// '</BODY>', and the replacement writes '</body>' again after the script, so the
				// page still closes and the script runs at the end of the body. Because this step
				// runs inside validate, a second call finds the injection already set and only
				// validates it.
				blockEditInjection = new ReplacementConfig();
				blockEditInjection.setToReplace("(?i)</body>");
				StringBuilder nemInject = new StringBuilder();
				nemInject.append("<script type=\"text/javascript\">");
				nemInject.append("function noEditNotify() { alert(\"");
				nemInject.append("NOTE: This particular pending item can be viewed but not re-edited. ");
				nemInject.append("To re-edit, first delete this pending item and then re-edit from ");
				nemInject.append("the original.");
				nemInject.append("\"); } ");
				nemInject.append("noEditNotify(); ");
				nemInject.append("var x = document.getElementById(\"ctl00_PageStateActionButton\"); ");
				nemInject.append("x.onclick = noEditNotify;");
				nemInject.append("</script></body>");
				blockEditInjection.setReplaceWith(nemInject.toString());
			}
			if (blockEditInjection != null) {
				blockEditInjection.validate();
			}
		}
		
	}
	
	/***
	 * 
	 * DisplayNameConfig -- allows variables
	 * and display metadata
	 *
	 */
	public static class DisplayNameConfig implements MoboConfigBase {
		private static final long serialVersionUID = -2083675159665995780L;
		private static final String DELIM = "%%";
		
		private String name;
		private ParsedRequestValue[] vars; 
		private DisplayMetadataConfig displayMetadata;
		private String displayPrefix = null;
		
		public DisplayMetadataConfig getDisplayMetadata() {
			return displayMetadata;
		}
		public String getDisplayPrefix() {
			return displayPrefix;
		}
		public String getName() {
			return name;
		}
		public ParsedRequestValue[] getVars() {
			return vars;
		}
		/**
		 * Starts from the configured name and, for each variable in order, replaces every
		 * '%%NAME%%' token with that variable's parsed value. Example: the name 'Order %%id%%'
		 * with a variable 'id' that parses '42' gives 'Order 42'. A non-string result, such as a
		 * CachedBody from a binary variable, leaves its token in place. An optional variable that
		 * fails parses as '' and so erases its token.
		 */
		public String parse(String url, HttpRequest request, int requestNumber) throws WrappedException {
			String toRet = name;
			if (toRet == null) {
				throw new WrappedException("No display name configured");
			}
			if (vars != null) {
				for (ParsedRequestValue var : vars) {
					// TODO: support parsing directly to
					// a cache body when the display name
					// is text
					Object value = var.parse(url, request, requestNumber);
					if (value instanceof String) {
						StringBuilder delimVar = new StringBuilder(DELIM);
						delimVar.append(var.getName());
						delimVar.append(DELIM);
						// quoteReplacement keeps any '$' or '\' in the parsed value literal. The
						// token itself is used as a regex, so a variable name containing regex
						// metacharacters is matched as a pattern.
						toRet = toRet.replaceAll(delimVar.toString(), 
								Matcher.quoteReplacement((String) value));
					}
				}
			}

			return toRet;
		}
		public void setDisplayMetadata(DisplayMetadataConfig displayMetadata) {
			this.displayMetadata = displayMetadata;
		}
		public void setDisplayPrefix(String displayPrefix) {
			this.displayPrefix = displayPrefix;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setVars(ParsedRequestValue[] vars) {
			this.vars  = vars.clone();
		}
		@Override
		public void validate() throws IllegalArgumentException {
			if (vars != null) {
				for (ParsedRequestValue var : vars) {
					var.validate();
				}
			}
			if (displayMetadata != null) {
				displayMetadata.validate();
			}
		}
	}
	
	public static class TransformsConfig implements MoboConfigBase {
		private static final long serialVersionUID = 2916220249302240902L;
		
		private ParsedRequestValue[] vars;
		private ReplacementValuesConfig[] replacements;
		
		public ReplacementValuesConfig[] getReplacements() {
			return replacements;
		}
		public ParsedRequestValue[] getVars() {
			return vars;
		}
		public void setReplacements(ReplacementValuesConfig[] replacements) {
			this.replacements = replacements.clone();
		}
		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
			if (vars != null) {
				for (ParsedRequestValue req : vars) {
					req.validate();
				}
			}
			if (replacements != null) {
				for (ReplacementValuesConfig req : replacements) {
					req.validate();
				}				
			}
		}
	}
	
	/***
	 * ParsedRequestValue -- a ParsedValue parses from an existing
	 * http request
	 *
	 */
	public static class ParsedRequestValue extends StringTranscoderConfig {
		private static final long serialVersionUID = 4485094736906791738L;

		public static final String VAR_DELIM = "%%";
		
		/**
		 * Each setter compiles its regex from the matching string field. An invalid expression
		 * therefore fails with PatternSyntaxException when the configuration is set, not when a
		 * request is parsed.
		 */
		private Pattern subPathPattern;
		private String subPath;
		private Pattern headersPattern;
		private String headers;
		private Pattern bodyPattern;
		private String body;
		private String binary;
		private String prefixedBinary;
		private String value;
		private String source;
		private String cachedSource;
		private String name;
		/**
		 * Null means "use the last capturing group" in parseString.
		 */
		private Integer group;
		private String operation;
		
		private boolean isBinary = false;
		private boolean isPrefixedBinary = false;
		private boolean isCachedSource = false;
		private boolean checkUrl = false;
		/**
		 * Added to the number read from the prefix in parsePrefixedBinary. offsetHex selects base
		 * 16 for reading that number.
		 */
		private long offsetConstantDecimal = 0;
		private boolean offsetHex = false;
		private boolean optional = false;
		private boolean encodeToArg = false;
		private boolean decodeToUrl = false;
		
		/**
		 * Copies the body into a CachedBody. When the body pattern matches at the start of the
		 * bytes, it rewrites the body with that leading part removed. The bytes are read as
		 * ISO-8859-1, which maps each byte to exactly one char, so the match end is also a byte
		 * offset. Example: the pattern 'HDR:\d+;' on the bytes 'HDR:12;xyz' ends at 7, leaving the
		 * 3 bytes 'xyz'. If there is no pattern, or it does not match at the start, a
		 * WrappedException is thrown.
		 */
		private CachedBody parseBinary(String url, String headers, byte[] requestBody, 
				int number) throws WrappedException {
			CachedBody toRet = new CachedBody(5242880, 
					requestBody, number);

			// Strips the leading portion matched by the body pattern
			if (bodyPattern != null) {
				Matcher m = bodyPattern.matcher(new String(toRet.getBytes(), StandardCharsets.ISO_8859_1));
				// lookingAt anchors the match at the start but, unlike matches, does not require
				// it to reach the end of the body.
				if (m.lookingAt()) {
					int end = m.end();
					int newSize = toRet.getBytes().length - end;
					byte[] b = new byte[newSize];
					System.arraycopy(toRet.getBytes(), end, b, 0, newSize);
					toRet.write(b);
					return toRet;
				}
			}
			
			throw new WrappedException("Unable to find " + requestBody + 
					", url=" + url +
					" input(bytes)=" + requestBody.length);
		}

		/***
		 * Parses a binary request such that the prefix (the body from a
		 * request, converted to a string) contains a counter, in either 
		 * decimal or hex format, that advances into the actual binary
		 * content (which then follows the prefix). 
		 * 
		 * Can technically be any type of binary data as long as the
		 * leading body can be translated to a number
		 */
		private CachedBody parsePrefixedBinary(String url, String headers, 
				byte[] requestBody, int number) throws WrappedException {
			CachedBody toRet = new CachedBody(5242880, 
					requestBody, number);
			
			// This is cheating a bit -- we are de-referencing the
			// binary content as a string for the leading portion,
			// rather than a binary conversion.
			String possibleNumber = parseString(url, headers, 
					new String(toRet.getBytes()));
			// The text captured by parseString is read in base 16 when offsetHex is set, and in
			// base 10 otherwise, and then offsetConstantDecimal is added. Example: a hex prefix
			// '1A' is 26, plus a constant of 4 gives 30, so a 100-byte body keeps its last 70
			// bytes. A count at or past the body length leaves the body whole. Non-numeric text
			// throws NumberFormatException, which the optional handling in parse does not catch.
			long bodyLength = Long.parseLong(possibleNumber, 
					offsetHex ? 16 : 10);
			bodyLength += offsetConstantDecimal;
			if (bodyLength < requestBody.length) {
				byte[] b = new byte[toRet.getBytes().length - 
				                    (int) bodyLength];
				System.arraycopy(toRet.getBytes(), (int) bodyLength, b, 
						0, b.length);
				toRet.write(b);
			}
			
			return toRet;
		}

		/**
		 * Picks one source by priority: the subPath pattern against the URL, else the headers
		 * pattern against the headers, else the body pattern against the body when a body is
		 * given. Only the first configured pattern is tried, even if it fails to match.
		 */
		private String parseString(String url, 
				String headers, String body) throws WrappedException {
			String toRet = null;
			Matcher m = null;
			
			if (subPathPattern != null) {
				m = subPathPattern.matcher(url);
			} else if (headersPattern != null) {
				m = headersPattern.matcher(headers);
			} else if (bodyPattern != null && body != null) {
				m = bodyPattern.matcher(body);
			}
			
			// A full match with a usable group takes the group's
			// content; otherwise we fall back to the 'default'
			// value should one exist
			if (m != null && m.matches() && (group == null || group <= m.groupCount())) {
				// matches requires the whole input to match. With no group set, the last group is
				// taken: for '(a)(b)' on 'ab' that is group 2, giving 'b'. A pattern with no
				// groups gives group 0, the whole input. A group number above groupCount skips to
				// the fallback.
				toRet = m.group(group == null ?	m.groupCount() : group);
			} else if (value != null) {
				// Note that the to-replace string may be a constant 
				toRet = value;
			} 
			
			// Reached when there is neither a match nor a fallback value. The message names the
			// variable and shows the inputs that were searched.
			if (toRet == null) {
				StringBuilder sb = new StringBuilder("Unable to find ");
				sb.append(name);
				sb.append(", url=");
				sb.append(url);
				sb.append(" headers=");
				sb.append(headers);
				sb.append(" body=");
				sb.append(body);
				throw new WrappedException(sb.toString());
			} else {
				try {
					// encodeToArg wins when both flags are set: it path-encodes the text and then
					// turns each '%20' into '+'. decodeToUrl URL-decodes as UTF-8 and re-encodes
					// spaces as '%20', so 'a+b' becomes 'a%20b'. The fallback value goes through
					// these same steps and through transcode.
					if (encodeToArg) {						
						toRet = UrlUtils.encodePath(toRet).replaceAll("%20", "+");
					} else if (decodeToUrl) {
						toRet = URLDecoder.decode(toRet,
								"UTF-8").replaceAll(" ", "%20");
					} 
					toRet = transcode(toRet);
				} catch (UnsupportedEncodingException o) {}
			} 
			
			return toRet;
		}
		
		/***
		 * applyVariable
		 * 
		 * Replaces all occurrences of "%%NAME%%" with the value
		 */
		public String applyVariable(String parseIn) throws WrappedException {
			// Substitutes the configured value, taken literally, for every '%%NAME%%' token in the
			// input. Both name and value must be set, or it throws. Example: name 'user' and value
			// 'bob' turn 'id=%%user%%' into 'id=bob'.
			if (value != null && name != null) {
				String varName = VAR_DELIM + name + VAR_DELIM;
				return parseIn.replaceAll(varName, Matcher.quoteReplacement(value));
			} else {
				throw new WrappedException("No value set for variable named " +
						name);
			}
		}
		
		public ParsedRequestValue() {}

		public ParsedRequestValue(ParsedRequestValue p) {}
		
		public String getBinary() {
			return name;
		}

		public String getBody() {
			return body;
		}

		public Pattern getBodyPattern() {
			return bodyPattern;
		}

		/**
		 * Returns source only when it was set through setCachedSource. The two setters share the
		 * source field, so setSource alone makes this return null, and setCachedSource also
		 * changes getSource.
		 */
		public String getCachedSource() {
			if (isCachedSource) {
				return source;
			}
			return null;
		}

		public boolean getCheckUrl() {
			return checkUrl;
		}
		
		public boolean getEncodeToArg() {
			return encodeToArg;
		}
		
		/**
		 * Reports 0 for an unset group, while parseString treats an unset group as the last group.
		 * This value is therefore not always the group that parsing uses.
		 */
		public int getGroup() {
			return group == null ? 0 : group;
		}

		public String getHeaders() {
			return headers;
		}

		public Pattern getHeadersPattern() {
			return headersPattern;
		}

		public String getName() {
			return name;
		}

		public long getOffsetConstantDecimal() {
			return offsetConstantDecimal;
		}

		public boolean getOffsetHex() {
			return offsetHex;
		}

		public String getOperation() {
			return operation;
		}

		public boolean getOptional() {
			return optional;
		}

		public String getPrefixedBinary() {
			return name;
		}

		public String getSource() {
			return source;
		}

		public String getSubPath() {
			return subPath;
		}

		public Pattern getSubPathPattern() {
			return subPathPattern;
		}
		
		public String getValue() {
			return value;
		}
		
		public boolean isDecodeToUrl() {
			return decodeToUrl;
		}
		
		/***
		 * Parses the string; returns an empty string if it can't
		 * and the value is optional
		 */
		public String parse(String parseIn) throws WrappedException {
			String toRet = parseIn;
			
			try {
				// The URL and headers are passed as empty strings. A configured subPath or headers
				// pattern is matched against '', and the body pattern is then never tried, so only
				// a body pattern sees parseIn. A fallback value still applies.
				toRet  = parseString("", "", parseIn);
			} catch (WrappedException e) {
				if (!optional) {
					throw e;
				} else {
					// TODO, consider logging
					toRet = "";
				}
			}
			
			return toRet;
		}
		
		/**
		 * The argument is stored as the variable's name, not as a pattern. It turns on binary
		 * mode, which parse checks before every other mode.
		 */
		public void setBinary(String binary) {
			this.name = binary;
			isBinary = true;
		}

		public void setBody(String body) {
			this.body = body;
			this.bodyPattern = Pattern.compile(body);
		}

		public void setCachedSource(String cachedSource) {
			this.isCachedSource = true;
			this.source = cachedSource;
		}

		public void setCheckUrl(boolean checkUrl) {
			this.checkUrl = checkUrl;
		}

		public void setDecodeToUrl(boolean decodeToUrl) {
			this.decodeToUrl = decodeToUrl;
		}
		
		public void setEncodeToArg(boolean encodeToArg) {
			this.encodeToArg = encodeToArg;
		}
		
		public void setGroup(int group) {
			this.group = group;
		}

		public void setHeaders(String headers) {
			this.headers = headers;
			this.headersPattern = Pattern.compile(headers);
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOffsetConstantDecimal(long offsetConstantDecimal) {
			this.offsetConstantDecimal = offsetConstantDecimal;
		}

		public void setOffsetHex(boolean offsetHex) {
			this.offsetHex = offsetHex;
		}

		public void setOperation(String operation) {
			this.operation = operation;
		}

		public void setOptional(boolean optional) {
			this.optional = optional;
		}

		public void setPrefixedBinary(String prefixedBinary) {
			this.name = prefixedBinary;
			this.isPrefixedBinary = true;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setSubPath(String subPath) {
			this.subPath = subPath;
			this.subPathPattern = Pattern.compile(subPath);
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Chooses the mode in this order: binary, prefixed binary, then text matched against the
		 * URL, the request headers and the body string. A WrappedException from an optional
		 * variable becomes '', and from a required one it propagates. The result is a CachedBody
		 * in the binary modes and a String otherwise.
		 */
		public Object parse(String url, HttpRequest parseable, int number) throws WrappedException {
			Object toRet = null;
			
			try {
				if (isBinary) {
					toRet = parseBinary(url, parseable.getHeaders(), parseable.getBytes2(), number);
				} else if (isPrefixedBinary) {
					toRet = parsePrefixedBinary(url, parseable.getHeaders(), 
							parseable.getBytes2(), number);
				} else {
					toRet = parseString(url, parseable.getHeaders(), parseable.getBodyString());
				}
			} catch (WrappedException e) {
				if (!optional) {
					throw e;
				} else {
					// TODO, consider logging message
					toRet = "";
				}
			}
			return toRet;
		}
		
		public HttpRequest updateRequest(HttpRequest updateable) {
			// TODO, not yet implemented
			return updateable;
		}
		public HttpResponse updateResponse(String url, HttpResponse updateable) {
			
			// TODO, not yet implemented
			return updateable;
		}
		

		/**
		 * Uses the same dispatch as the request version, but takes the header text from the
		 * response's formatHeaders.
		 */
		public Object parse(String url, HttpResponse parseable, int number) throws WrappedException {
			Object toRet = null;
			
			try {
				if (isBinary) {
					toRet = parseBinary(url, parseable.formatHeaders(), parseable.getBytes2(), number);
				} else if (isPrefixedBinary) {
					toRet = parsePrefixedBinary(url, parseable.formatHeaders(), 
							parseable.getBytes2(), number);
				} else {
					toRet = parseString(url, parseable.formatHeaders(), 
							parseable.getBodyString());
				}
			} catch (WrappedException e) {
				if (!optional) {
					throw e;
				} else {
					// TODO, consider logging message
					toRet = "";
				}
			}
			return toRet;
		}

		/**
		 * Builds a named constant. With only value set, parseString finds no pattern and returns
		 * the value after encoding and transcode, and applyVariable can substitute it directly.
		 */
		public ParsedRequestValue(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	
	public static class WriteRequestParser implements MoboConfigBase {
		private static final String DELIM = "%%";
		private static final long serialVersionUID = 6271807399273149521L;
		private ParsedRequestValue[] variables;
		private ParsedRequestValue[] vars;
		
		public ParsedRequestValue[] getVars() {
			return vars;
		}
		/**
		 * Stores a copy of the array, so later changes to the caller's array do not reach this
		 * object.
		 */
		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}
		@Override
		public void validate() throws IllegalArgumentException {
			if (variables != null) {
				for (ParsedRequestValue var : variables) {
					var.validate();
				}
			}
		}
	}
	
	/**
	 * Adds variables to the request matcher. Values parsed from a given request are substituted
	 * into this object's own subPath, headers and body patterns, so its match criteria can depend
	 * on that request.
	 */
	public static class WriteResponseConfig extends RequestMatcherConfig {
		private static final String DELIM = "%%";
		private static final long serialVersionUID = 4021070600001702811L;
	
		private String handler;
		private ParsedRequestValue[] vars;
		private boolean useCacheResponse = false;
		private CacheResponseConfig generatedResponse;
		private CacheResponseConfig response = null;
		
		/**
		 * These keep the pattern text with its '%%NAME%%' tokens intact. The setters overwrite the
		 * live patterns on every parse.
		 */
		private String originalSubPath;
		private String originalHeaders;
		private String originalBody;
		
		/**
		 * Records each template once, on the first call. Later parses start from these templates
		 * rather than from already-substituted patterns, so a second request gets fresh values
		 * instead of finding no tokens left.
		 */
		private void saveOriginalParams() {
			if (originalSubPath == null) {
				originalSubPath = getSubPath();
			}
			if (originalHeaders == null) {
				originalHeaders = getHeaders();
			}
			if (originalBody == null) {
				originalBody = getBody();
			}
		}
		
		public CacheResponseConfig getGeneratedResponse() 
		throws WrappedException {
			if (generatedResponse == null) {
				throw new WrappedException("No generatedResponse configured");
			}

			return generatedResponse;
		}

		public String getHandler() {
			return handler;
		}
		
		/**
		 * Parses every variable against the request into a map keyed by variable name. A repeated
		 * name keeps the later value. Optional variables that fail map to '', and binary ones map
		 * to a CachedBody. A failure of a required variable is rethrown wrapped, and no partial
		 * map is returned.
		 */
		public Map<String, Object> getReplacementValues(String url, HttpRequest parseable,
				int number) throws WrappedException {
			Map<String, Object> toRet = new HashMap<String, Object>();
			if (getVars() != null) {
				for (ParsedRequestValue var : getVars()) {
					try {
						Object result = var.parse(url, parseable, number);
						toRet.put(var.getName(), result);
					} catch (WrappedException e) {
						throw new WrappedException(e);
					}
				}
			}
			return toRet;
		}
		
		public CacheResponseConfig getResponse() {
			return response;
		}
		
		/**
		 * Looks up names case-insensitively and returns the first variable that matches. Throws
		 * when none matches.
		 */
		public ParsedRequestValue getVariable(String name) throws WrappedException {
			for (ParsedRequestValue var : vars) {
				if (var.getName().equalsIgnoreCase(name)) {
					return var;
				}
			}

			throw new WrappedException("No variable named " + name);
		}
		public ParsedRequestValue[] getVars() {
			return vars;
		}
		
		public boolean isUseCacheResponse() {
			return useCacheResponse;
		}
		
		/**
		 * Rebuilds this matcher's patterns from the saved templates, using values parsed from the
		 * request. It returns at once when there are no variables. A variable that fails to parse
		 * is skipped, leaving its token in place.
		 */
		public void parse(String url, HttpRequest parseable, int number) {
			if (vars == null) {
				return;
			}
			
			saveOriginalParams();
			String usedSubPath = originalSubPath;
			String usedHeaders = originalHeaders;
			String usedBody = originalBody;


			for (ParsedRequestValue var : vars) {
				try {
					Object toPlace = var.parse(url, parseable, number);
					// TODO, need to handled 
					// otherwise, in order to handle binary (need
					// at least cache object)
					if (toPlace instanceof String) {

						// Example: a variable 'id' that parses 'a.b' turns '/item/%%id%%' into
						// '/item/\Qa.b\E', so the dot matches only a dot.
						StringBuilder sb = new StringBuilder(DELIM);
						sb.append(var.getName());
						sb.append(DELIM);
						String replace = sb.toString();

						if (usedSubPath != null) {
							// The value is quoted as a pattern and as a replacement, so a '$',
							// '\' or regex metacharacter in the parsed value is kept literally, as
							// in the body path below.
							usedSubPath = usedSubPath.replaceAll(replace, 
									Matcher.quoteReplacement(Pattern.quote((String) toPlace)));
							// Each setter recompiles its pattern. The accumulated string carries
							// every earlier variable's substitution forward to the next one.
							setSubPath(usedSubPath);
						}
						if (usedHeaders != null) {
							usedHeaders = usedHeaders.replaceAll(replace, 
									Matcher.quoteReplacement(Pattern.quote((String) toPlace)));
							setHeaders(usedHeaders);
						}
						if (usedBody != null) {
							usedBody = usedBody.replaceAll(replace, 
									Matcher.quoteReplacement(Pattern.quote((String) toPlace)));
							setBody(usedBody);
						}
					}
					// Binary values are not substituted into any pattern. cleanup is called on
					// them once they have been checked.
					if (toPlace instanceof CachedBody) {
						((CachedBody) toPlace).cleanup();
					}
				} catch (WrappedException e) {
					// TODO: consider logging this
				}
			}
			// After substitution, the subPath and headers are URL-decoded with the ASCII charset,
			// but the body is not, so '%2F' becomes '/' and '+' becomes a space. This decoding
			// also acts on any '%' or '+' that came from a substituted value.
			try {
				String decodedPath = getSubPath();

				if (decodedPath != null) {
					decodedPath = URLDecoder.decode(decodedPath, 
							HttpMessage.ASCII_CHARSET.name());				
					setSubPath(decodedPath);
				}

			} catch (UnsupportedEncodingException o) {}							
			try {
				String decodedHeaders = getHeaders();
				if (decodedHeaders != null) {
					decodedHeaders = URLDecoder.decode(decodedHeaders, 
							HttpMessage.ASCII_CHARSET.name());
					setHeaders(decodedHeaders);
				}
			} catch (UnsupportedEncodingException o) {}
		}
		
		public void setGeneratedResponse(CacheResponseConfig generatedResponse) {
			this.generatedResponse = generatedResponse;
		}
		public void setHandler(String handler) {
			this.handler = handler;
		}
		public void setResponse(CacheResponseConfig response) {
			this.response = response;
		}
		public void setUseCacheResponse(boolean useGeneratedResponse) {
			this.useCacheResponse = useGeneratedResponse;
		}
		public void setVars(ParsedRequestValue[] vars) {
			this.vars = vars.clone();
		}
		/**
		 * Checks the generated response, every variable and the response, skipping any that are
		 * unset.
		 */
		public void validate() {
			if (generatedResponse != null) {
				generatedResponse.validate();
			}
			if (vars != null) {
				for (ParsedRequestValue var : vars) {
					var.validate();
				}
			}
			if (response != null) {
				response.validate();
			}
		}
	}
	
	public static class RequestConfig implements MoboConfigBase {
		private static final long serialVersionUID = -5703493506480629824L;

		private WriteRequestParser requestParser;
		private WriteResponseConfig onPendingResponse;
		private ParsedRequestValue[] uniqueIdentifiers;
		private boolean multiplePendingAllowed;

		
		public boolean getMultiplePendingAllowed() {
			return multiplePendingAllowed;
		}
		public WriteResponseConfig getOnPendingResponse() {
			return onPendingResponse;
		}

		public WriteRequestParser getRequestParser() {
			return requestParser;
		}
		
		/**
		 * Throws rather than returning null when no identifiers are configured.
		 */
		public ParsedRequestValue[] getUniqueIdentifiers() throws WrappedException {
			if (uniqueIdentifiers == null) {
				throw new WrappedException("No unique identifiers defined");
			}
			
			return uniqueIdentifiers;
		}
		public void setMultiplePendingAllowed(boolean multiplePendingAllowed) {
			this.multiplePendingAllowed = multiplePendingAllowed;
		}
		public void setOnPendingResponse(WriteResponseConfig onPendingResponse) {
			this.onPendingResponse = onPendingResponse;
		}
		public void setRequestParser(WriteRequestParser requestParser) {
			this.requestParser = requestParser;
		}
		public void setUniqueIdentifiers(ParsedRequestValue[] uniqueIdentifiers) {
			this.uniqueIdentifiers = uniqueIdentifiers;
		}
		@Override
		public void validate() throws IllegalArgumentException {
			if (onPendingResponse != null) {
				onPendingResponse.validate();
			}	
			if (requestParser != null) {
				requestParser.validate();
			}
			if (uniqueIdentifiers != null) {
				for (ParsedRequestValue unique : uniqueIdentifiers) {
					unique.validate();
				}
			}
		}
	}
	
	/**
	 * type is stored as given and is not checked by validate. Each of the other four sections is
	 * optional.
	 */
	private String type;
	private RequestConfig request;
	private SubmitConfig submit;
	private PendingConfig pending;
	private VariableParserConfig refresh;
	
	public PendingConfig getPending() {
		return pending;
	}
	public VariableParserConfig getRefresh() {
		return refresh;
	}
	public RequestConfig getRequest() {
		return request;
	}
	public SubmitConfig getSubmit() {
		return submit;
	}
	public String getType() {
		return type;
	}
	public void setPending(PendingConfig pending) {
		this.pending = pending;
	}
	public void setRefresh(VariableParserConfig valueFinder) {
		this.refresh = valueFinder;
	}
	public void setRequest(RequestConfig request) {
		this.request = request;
	}
	public void setSubmit(SubmitConfig submit) {
		this.submit = submit;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Validates each section that is set. This call also gives a non-editable pending section its
	 * default block-edit injection, so run it before reading that injection.
	 */
	@Override
	public void validate() {
		if (request != null) {
			request.validate();
		}
		if (submit != null) {
			submit.validate();
		}
		if (pending != null) {
			pending.validate();
		}
		if (refresh != null) {
			refresh.validate();
		}
	}
}
