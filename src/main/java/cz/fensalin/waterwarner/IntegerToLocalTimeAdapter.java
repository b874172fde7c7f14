/*
 * Lets JAXB store a LocalTime as milliseconds since midnight. Reading treats the number as an
 * instant in UTC, which gives back that same time of day.
 */
package cz.fensalin.waterwarner;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public class IntegerToLocalTimeAdapter extends XmlAdapter<Integer, LocalTime> {

	@Override
	public Integer marshal(LocalTime v) throws Exception {
		return v.getMillisOfDay();
	}

	@Override
	public LocalTime unmarshal(Integer v) throws Exception {
		return new LocalTime(v.intValue(), DateTimeZone.UTC);
	}

}
