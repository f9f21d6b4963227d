/*
 * A generic parser for results that carry one list. The caller supplies the result tag, the list
 * tag, a parser for the list element, a factory for the empty response and a setter that stores
 * the list. parseElement matches the list tag, runs the list parser and hands its result to the
 * setter.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.BaseMindBodyResponse;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a result element whose only own child is one list (none when listTag is null).
 */
public class ListResultParser<R extends BaseMindBodyResponse, T> extends BaseMindBodyResponseParser<R> {

	/**
	 * These are functional interfaces, so constructor references such as GetProgramsResponse::new
	 * and lambdas can be passed in.
	 */
	public interface Factory<R> {
		R create();
	}

	public interface ListSetter<R, T> {
		void set(R response, List<T> items);
	}

	private final String baseTag;
	private final String listTag;
	private final XmlDataParser<? extends List<T>> listParser;
	private final Factory<R> factory;
	private final ListSetter<R, T> setter;

	public ListResultParser(String baseTag, String listTag, XmlDataParser<? extends List<T>> listParser,
			Factory<R> factory, ListSetter<R, T> setter) {
		this.baseTag = baseTag;
		this.listTag = listTag;
		this.listParser = listParser;
		this.factory = factory;
		this.setter = setter;
	}

	/**
	 * With no list tag, parseElement returns false for every element.
	 */
	public ListResultParser(String baseTag, Factory<R> factory) {
		this(baseTag, null, null, factory, null);
	}

	@Override
	public String getBaseTag() {
		return baseTag;
	}

	@Override
	protected R createResponse() {
		return factory.create();
	}

	@Override
	protected boolean parseElement(XmlPullParser xml, R response) throws Exception {
		// Checking listTag first keeps the null listParser and setter of the short constructor
		// from being used.
		if(listTag != null && xml.getName().equals(listTag)) {
			setter.set(response, listParser.parse(xml));
			return true;
		}
		return false;
	}

	/** The first item of a list, or null. */
	public static <T> T first(List<T> items) {
		return items.isEmpty() ? null : items.get(0);
	}
}
