package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.BaseMindBodyResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a result element of the booking service: the common fields here, the lists and other
 * children in the subclass.
 */
public abstract class BaseMindBodyResponseParser<R extends BaseMindBodyResponse> extends BaseXmlDataParser<R> {

	private static final String STATUS				= "Status";
	private static final String ERROR_CODE			= "ErrorCode";
	private static final String MESSAGE				= "Message";
	private static final String XML_DETAIL			= "XMLDetail";
	private static final String RESULT_COUNT		= "ResultCount";
	private static final String CURRENT_PAGE_INDEX	= "CurrentPageIndex";
	private static final String TOTAL_PAGE_COUNT	= "TotalPageCount";

	/** Name of the result element, where parsing starts. */
	public abstract String getBaseTag();

	protected abstract R createResponse();

	/**
	 * Reads a child that is not a common field, positioned on its start tag, and must end on its
	 * end tag; returns false to have the child skipped.
	 */
	protected boolean parseElement(XmlPullParser xml, R response) throws Exception {
		// By default no extra child is handled, so all of them are skipped.
		return false;
	}

	@Override
	public R parse(XmlPullParser xml) throws Exception {
		// Parsing must start on the result's own start tag, or require throws.
		xml.require(XmlPullParser.START_TAG, null, getBaseTag());
		R response = createResponse();
		// nextTag goes to the next child start tag or to an end tag, and throws on text that is
		// not whitespace.
		while(xml.nextTag() == XmlPullParser.START_TAG) {
			String tagName = xml.getName();
			if(tagName.equals(STATUS)) {
				response.setStatus(safeNextText(xml));
			} else if(tagName.equals(ERROR_CODE)) {
				response.setErrorCode(safeNextText(xml));
			} else if(tagName.equals(MESSAGE)) {
				response.setMessage(safeNextText(xml));
			} else if(tagName.equals(XML_DETAIL)) {
				response.setXmlDetail(safeNextText(xml));
			} else if(tagName.equals(RESULT_COUNT)) {
				// Counts and page numbers go through parseInteger.
				response.setResultCount(parseInteger(safeNextText(xml)));
			} else if(tagName.equals(CURRENT_PAGE_INDEX)) {
				response.setCurrentPageIndex(parseInteger(safeNextText(xml)));
			} else if(tagName.equals(TOTAL_PAGE_COUNT)) {
				response.setTotalPageCount(parseInteger(safeNextText(xml)));
			} else if(!parseElement(xml, response)) {
				// Unknown children are skipped whole, so the loop stays at the result's own level.
				skipElement(xml);
			}
		}
		// The loop stops on an end tag, which must be the result's own; a child left half read
		// fails here.
		xml.require(XmlPullParser.END_TAG, null, getBaseTag());
		return response;
	}
}
