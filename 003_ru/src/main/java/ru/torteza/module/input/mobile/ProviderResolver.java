/*
 * Maps a number to a provider id using rules set beforehand. The first rule, in array order, whose
 * replace pattern matches the whole number gives the provider, otherwise null.
 */
package ru.torteza.module.input.mobile;

public final class ProviderResolver {

    private LocalCapacityElement[] rules;

    public final void setRules(LocalCapacityElement[] rules) {
        this.rules = rules;
    }

    public final Integer findProvider(String number) {
        if (rules == null || rules.length == 0) {
            return null;
        }
        if (number == null || number.isEmpty()) {
            return null;
        }
        for (LocalCapacityElement rule : rules) {
            if (number.matches(rule.getReplaceRegex())) {
                return rule.getProvider();
            }
        }
        return null;
    }
}
