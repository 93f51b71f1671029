/*
 * Static copies between the terminal's domain objects and the JAXB transport classes. Input
 * elements go both ways; fraud rules, the cash unit profile, fiscal departments and tax rates go
 * only from the stubs into domain objects; Z-reports are copied with their tabs removed. Each
 * method builds new objects and copies fields one by one, so a field added on either side is
 * dropped until it is copied here. The map form of convert gives an empty map for null input,
 * while the list and array methods give null.
 */
package ru.torteza.srv.connector.ws.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitGroup;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.input.model.InputElement;
import ru.torteza.reference.fiscal.FiscalDepartment;
import ru.torteza.reference.fiscal.TaxRate;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.CashUnitGroupStub;
import ru.torteza.srv.connector.ws.stub.CashUnitProfileStub;
import ru.torteza.srv.connector.ws.stub.FiscalDepartmentStub;
import ru.torteza.srv.connector.ws.stub.FraudControlRuleStub;
import ru.torteza.srv.connector.ws.stub.TaxRateStub;

/**
 * Conversions between the terminal's objects and the classes that travel to and from the server.
 * A null source gives null, except where noted.
 */
public final class WSUtils {

    /**
     * Private, because the class has only static methods.
     */
    private WSUtils() {
    }

    /**
     * Copies the six fields one by one. ie must not be null, and both callers check this.
     */
    private static ru.torteza.srv.connector.ws.stub.advanced.InputElement toStub(InputElement ie) {
        ru.torteza.srv.connector.ws.stub.advanced.InputElement s = new ru.torteza.srv.connector.ws.stub.advanced.InputElement();
        s.setKey(ie.getKey());
        s.setKeyTitle(ie.getKeyTitle());
        s.setValue(ie.getValue());
        s.setValueTitle(ie.getValueTitle());
        s.setOriginalValue(ie.getOriginalValue());
        s.setFlags(ie.getFlags());
        return s;
    }

    /**
     * The request's elements under the same keys; a null map gives an empty one.
     */
    public static Map<String, ru.torteza.srv.connector.ws.stub.advanced.InputElement> convert(Map<String, InputElement> data) {
        // Entries with a null value are left out, so the result may have fewer keys than the
        // source. The result is a HashMap, so the source order is not kept.
        Map<String, ru.torteza.srv.connector.ws.stub.advanced.InputElement> result = new HashMap<>();
        if (data != null) {
            for (Map.Entry<String, InputElement> e : data.entrySet()) {
                if (e.getValue() != null) {
                    result.put(e.getKey(), toStub(e.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Takes the values only, in the source map's iteration order; the keys are dropped, since each
     * stub carries its own key. Null values are skipped.
     */
    public static List<ru.torteza.srv.connector.ws.stub.advanced.InputElement> inputElementsToStub(Map<String, InputElement> data) {
        if (data == null) {
            return null;
        }
        List<ru.torteza.srv.connector.ws.stub.advanced.InputElement> result = new ArrayList<>();
        for (InputElement ie : data.values()) {
            if (ie != null) {
                result.add(toStub(ie));
            }
        }
        return result;
    }

    /**
     * The elements keyed by their keys, in the order received; a null flags value is 0.
     */
    public static Map<String, InputElement> stubToInputElements(List<ru.torteza.srv.connector.ws.stub.advanced.InputElement> stubs) {
        if (stubs == null) {
            return null;
        }
        // A LinkedHashMap keeps the received order. A repeated key replaces the earlier value but
        // keeps the first position.
        Map<String, InputElement> result = new LinkedHashMap<>();
        for (ru.torteza.srv.connector.ws.stub.advanced.InputElement s : stubs) {
            // The conditional unboxes, so the constructor receives an int; without the null check,
            // unboxing a null flags value would throw.
            InputElement ie = new InputElement(s.getKey(), s.getKeyTitle(), s.getValue(), s.getValueTitle(),
                    s.getFlags() == null ? 0 : s.getFlags());
            // originalValue is not a constructor argument, so it is set afterwards.
            ie.setOriginalValue(s.getOriginalValue());
            result.put(s.getKey(), ie);
        }
        return result;
    }

    /**
     * Builds one new FraudControlRule per stub, copying eight fields, in the order given.
     */
    public static List<FraudControlRule> convert(List<FraudControlRuleStub> stubs) {
        if (stubs == null) {
            return null;
        }
        List<FraudControlRule> result = new ArrayList<>();
        for (FraudControlRuleStub s : stubs) {
            FraudControlRule r = new FraudControlRule();
            r.setIdService(s.getIdService());
            r.setRejectKol(s.getRejectKol());
            r.setMinNominalNote(s.getMinNominalNote());
            r.setTimeout(s.getTimeout());
            r.setOptionalSuccess(s.isOptionalSuccess());
            r.setSendTimeout(s.getSendTimeout());
            r.setHardwareDetection(s.isHardwareDetection());
            r.setHeuristicAnalysis(s.isHeuristicAnalysis());
            result.add(r);
        }
        return result;
    }

    /**
     * Copies the profile and rebuilds each group as a new CashUnitGroup at the same index. When
     * the stub has no group array, setCashUnitGroups is not called at all.
     */
    public static CashUnitProfile convert(CashUnitProfileStub stub) {
        if (stub == null) {
            return null;
        }
        CashUnitProfile profile = new CashUnitProfile();
        profile.setId(stub.getId());
        profile.setName(stub.getName());
        profile.setCurrency(stub.getCurrency());
        profile.setFlags(stub.getFlags());
        if (stub.getCashUnitGroups() != null) {
            CashUnitGroup[] groups = new CashUnitGroup[stub.getCashUnitGroups().length];
            for (int i = 0; i < groups.length; i++) {
                CashUnitGroupStub gs = stub.getCashUnitGroups()[i];
                CashUnitGroup g = new CashUnitGroup();
                // A group stub without a cash unit gives a group with none set; otherwise a new
                // CashUnit is built from id, nominal and type.
                if (gs.getCashUnit() != null) {
                    g.setCashUnit(new CashUnit(gs.getCashUnit().getId(), gs.getCashUnit().getNominal(), gs.getCashUnit().getType()));
                }
                g.setEnable(gs.isEnable());
                g.setSecure(gs.isSecure());
                g.setStartTime(gs.getStartTime());
                g.setEndTime(gs.getEndTime());
                groups[i] = g;
            }
            profile.setCashUnitGroups(groups);
        }
        return profile;
    }

    public static List<FiscalDepartment> processFiscalDepartments(List<FiscalDepartmentStub> stubs) {
        if (stubs == null) {
            return null;
        }
        List<FiscalDepartment> result = new ArrayList<>();
        for (FiscalDepartmentStub s : stubs) {
            // Each department is built through its builder and carries the tax rate only as an id.
            result.add(new FiscalDepartment.FiscalDepartmentBuilder().withNum(s.getNum()).withName(s.getName())
                    .withIdTaxRate(s.getIdTaxRate()).build());
        }
        return result;
    }

    public static List<TaxRate> processTaxRates(List<TaxRateStub> stubs) {
        if (stubs == null) {
            return null;
        }
        List<TaxRate> result = new ArrayList<>();
        for (TaxRateStub s : stubs) {
            result.add(new TaxRate.TaxRateBuilder().withIdTaxRate(s.getIdTaxRate()).withCode(s.getCode())
                    .withName(s.getName()).withRate(s.getRate()).build());
        }
        return result;
    }

    /**
     * Copies of the reports with tab characters taken out of their text (register serial and id,
     * attribute values); the originals stay unchanged.
     */
    public static ZReportInfo[] clearTabs(ZReportInfo[] infos) {
        if (infos == null) {
            return null;
        }
        // The result keeps the input's length and order.
        ZReportInfo[] result = new ZReportInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            ZReportInfo info = new ZReportInfo(infos[i]);
            info.setKkmSerial(noTabs(info.getKkmSerial()));
            info.setKkmId(noTabs(info.getKkmId()));
            if (info.getAttributes() != null) {
                for (Map.Entry<String, String> e : info.getAttributes().entrySet()) {
                    // Map.Entry.setValue writes through to the map and changes no keys, so it is
                    // allowed during this loop; attribute keys keep any tabs they have.
                    e.setValue(noTabs(e.getValue()));
                }
            }
            result[i] = info;
        }
        return result;
    }

    private static String noTabs(String s) {
        // Removes every tab, not only leading or trailing ones, and puts nothing in their place:
        // "A\tB" becomes "AB".
        return s == null ? null : s.replace("\t", "");
    }
}
