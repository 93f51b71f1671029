package ru.torteza.provider;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The input module (provider) a service is paid through. The server names it in the service's
 * "provider" attribute, so the constants map to XML by their names.
 */
@XmlEnum
public enum ProviderType {
    UniversalProvider,
    AdvancedProvider,
    Mobile,
    AdminProvider,
    PaymentStatusProvider,
    AdvPaymentStatusProvider,
    ChCopyProvider,
    CoinHopperProvider,
    SearchService,
    SiteProvider,
    DynamicForm,
    ECardsProvider,
    CardBalance,
    CardReport,
    CardTransferProvider,
    CashToCard,
    CashToNoCard,
    Keeper,
    LastPaymentRepeatProvider,
    NtsCoffeeProvider,
    NtsCoffeeBonusProvider,
    NtsSnackProvider,
    PromoProvider,
    RunExternal,
    EmptyInputModule,
    ExitInputModule
}
