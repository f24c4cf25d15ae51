/*
 * Builds QFilter arrays for lookups by number, by case-insensitive name or by id number plus name.
 * Each method only returns the filters, for the caller to apply together.
 */
package kd.bd.master.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bd.master.enums.PartnerType;
import kd.bos.orm.query.QFilter;

public class ValidatorConstructUtil {
    /**
     * numbers is the value of an "in" condition, and both filters are limited to one create org.
     */
    public static QFilter[] getNumberQFilter(Object numbers, Object createorg){
        QFilter qf1 =  new QFilter("number","in",numbers);
        QFilter qf2 =  new QFilter("createorg","=",createorg);
        return new QFilter[]{qf1,qf2};
    }
    public static QFilter[] getNameQFilter(Object names, Object createorg){
        QFilter qf1 =  new QFilter("createorg","=",createorg);
        // names must be a Set<String> or the cast throws ClassCastException, and a null element
        // throws NullPointerException when lowercased.
        Set<String> orginNames = (Set<String>) names;
        Set<String> lowerNames = null;
        // An empty set leaves lowerNames null as the "in" value; otherwise each name is lowercased
        // to match lower(name), so "ACME Ltd" matches a stored "acme ltd".
        if(orginNames.size()>0){
            lowerNames = new HashSet<>(orginNames.size());
            for(String lowerName :orginNames){
                lowerNames.add(lowerName.toLowerCase());
            }
        }
        QFilter qf2 =  new QFilter("lower(name)","in",lowerNames);

        // Only these four partner types are matched.
        List<String> typeList = new LinkedList<>();
        typeList.add(PartnerType.CORPORATEENTERPRISES.getValue());
        typeList.add(PartnerType.NOCORPORATEENTERPRISES.getValue());
        typeList.add(PartnerType.NONENTERPRISEUNIT.getValue());
        typeList.add(PartnerType.INDIVIDUALHOUSEHOLD.getValue());

        QFilter qf3 =  new QFilter("type","in",typeList);

        return new QFilter[]{qf1,qf2,qf3};
    }

    public static QFilter[] getNameAndIdnoQFilter(String idno, String name){
        // Both arguments are lowercased here, so a null idno or name throws NullPointerException;
        // the type is fixed to "4".
        QFilter qf1 = new QFilter("lower(idno)","=",idno.toLowerCase());
        QFilter qf2 = new QFilter("lower(name)","=",name.toLowerCase());
        QFilter qf3 = new QFilter("type","=","4");
        return new QFilter[]{qf1,qf2,qf3};
    }
}
