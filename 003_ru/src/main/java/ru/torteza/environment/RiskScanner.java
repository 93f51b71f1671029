/*
 * Static entry point for environment scans; the provider is chosen once, when the class loads, and
 * every collect call delegates to it.
 */
package ru.torteza.environment;

public final class RiskScanner {

    private static final RiskFactorsProvider provider = createProvider();

    private RiskScanner() {
    }

    public static RiskFactors collect() {
        return provider.collect();
    }

    /**
     * Провайдер по операционной системе
     *
     * @return Провайдер
     */
    private static RiskFactorsProvider createProvider() {
        // Matching is a case-insensitive substring search, so "Windows 10" selects the Windows
        // provider; a null or unrecognised name falls back to the default provider.
        String osName = System.getProperty("os.name");
        if(osName != null) {
            if(osName.toLowerCase().contains("windows")) {
                return new WindowsRiskProvider();
            } else if(osName.toLowerCase().contains("linux")) {
                return new LinuxRiskProvider();
            }
        }
        return new DefaultRiskProvider();
    }
}
