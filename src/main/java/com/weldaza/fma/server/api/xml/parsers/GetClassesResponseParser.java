package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the classes; a listing (filterClasses) leaves out the classes that are not active, and
 * filterWorkshops also the workshops (the classes of enrollment programs).
 */
public class GetClassesResponseParser {

	/**
	 * Each call builds a new parser with its own pair of flags.
	 */
	public static BaseMindBodyResponseParser<GetClassesResponse> getParser(final boolean filterClasses, final boolean filterWorkshops) {
		return new ListResultParser<GetClassesResponse, ClassData>("GetClassesResult", "Classes",
				ClassDataParser.getListParser(), GetClassesResponse::new, (response, classes) -> {
			List<ClassData> kept = new ArrayList<>();
			for (ClassData data : classes) {
				// A class with no description or no program is never a workshop. ScheduleType must
				// equal "Enrollment" exactly, letter case included.
				boolean workshop = data.getClassDescription() != null && data.getClassDescription().getProgram() != null
						&& "Enrollment".equals(data.getClassDescription().getProgram().getScheduleType());
				// A class is dropped only by a filter that is switched on. Example: with
				// filterClasses true and filterWorkshops false, an inactive class is dropped and
				// an active workshop is kept.
				if (!(filterClasses && !data.getActive()) && !(filterWorkshops && workshop)) {
					kept.add(data);
				}
			}
			response.setClasses(kept);
		});
	}
}
