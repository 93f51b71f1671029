/*
 * Holds one point's full set of reference data as an immutable object mapped to JSON by Gson. That
 * data covers access keys, users, the point, organization and support details, parcel-locker state
 * and operations, self-checkout, advertising, scales, conditions and payment profiles, a command
 * list and a version number. Every field is final and is set once, through the single constructor.
 * Callers read the data through one getter per field, ask hasUpdateUrl whether the update profile
 * carries a usable URL, and use toString to get a concatenated text form. The @SerializedName keys
 * define the JSON wire format, while @Schema only describes the properties for OpenAPI.
 */
package pro.obvarel.model.reference;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import pro.obvarel.model.config.command.Commands;
import pro.obvarel.model.config.payment.PaymentInstruments;
import pro.obvarel.model.config.scales.TradeScalesProfile;
import pro.obvarel.model.point.condition.profile.ConditionalProfile;
import pro.obvarel.model.point.person.list.PointPersonList;
import pro.obvarel.model.point.postamat.PostamatBrokenCells;
import pro.obvarel.model.point.postamat.access.PostamatAccessCourierPinCodes;
import pro.obvarel.model.point.postamat.door.PostamatModel;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperations;
import pro.obvarel.model.point.postamat.operation.PostamatClientSaleOrIssueOperations;
import pro.obvarel.model.point.postamat.operation.list.courier.PostamatCourierOperations;
import pro.obvarel.model.point.postamat.pincode.PostamatCellPinCodes;
import pro.obvarel.model.point.postamat.profile.PostamatProfile;
import pro.obvarel.model.point.postamat.state.PostamatCellsStateDto;
import pro.obvarel.model.point.selfcheckout.SelfCheckoutProfile;
import pro.obvarel.model.point.selfcheckout.kiosk.menu.KioskMenu;
import pro.obvarel.model2.ref.OrganizationDto;
import pro.obvarel.model2.ref.PointDto;
import pro.obvarel.model2.ref.SshKeysDto;
import pro.obvarel.model2.ref.SupportDto;
import pro.obvarel.model2.ref.UpdateProfileDto;
import pro.obvarel.model2.ref.ad.AdPlayer;
import pro.obvarel.model2.ref.ad.AdPlaylists;
import pro.obvarel.model2.registrator.menu.MenuProfileDto;
import pro.obvarel.model2.showcase.ShowcaseDto;
import pro.obvarel.model2.showcase.ShowcaseListDto;

/**
 * When Gson parses, it fills the final fields by reflection. The class has no no-argument
 * constructor, so Gson creates the instance without running the constructor. As a result, any key
 * missing from the JSON leaves its reference field null and leaves version at 0.
 */
@Schema(description = "Справочники точки")
public class ReferencesDto {

  @Schema(description = "Ssh ключи доступа")
  @SerializedName("sshKeys")
  private final SshKeysDto sshKeys;

  @Schema(description = "Пользователи точки")
  @SerializedName("pointPersons")
  private final PointPersonList pointPersons;

  /**
   * REQUIRED here only marks the property in the generated OpenAPI schema, and Gson does not
   * enforce it. The same holds for organization, point and support, so any of them can still be
   * null after parsing, which is why hasUpdateUrl tests updateProfile for null first.
   */
  @Schema(description = "Профиль обновления", requiredMode = Schema.RequiredMode.REQUIRED)
  @SerializedName("updateProfile")
  private final UpdateProfileDto updateProfile;

  @Schema(description = "Информация об организации", requiredMode = Schema.RequiredMode.REQUIRED)
  @SerializedName("organization")
  private final OrganizationDto organization;

  @Schema(description = "Информация о точке", requiredMode = Schema.RequiredMode.REQUIRED)
  @SerializedName("point")
  private final PointDto point;

  /**
   * The configuration is kept as a raw string, and this class neither parses nor validates its
   * content.
   */
  @Schema(description = "Конфиг openVPN")
  @SerializedName("openVpnConfig")
  private final String openVpnConfig;

  @Schema(description = "Информация о технической поддержки", requiredMode = Schema.RequiredMode.REQUIRED)
  @SerializedName("support")
  private final SupportDto support;

  @SerializedName("postamatModel")
  @Schema(description = "Модель почтомата")
  private final PostamatModel postamatModel;

  @SerializedName("cellPinCodes")
  @Schema(description = "Список пин-кодов для доступа к ячейкам почтомата")
  private final PostamatCellPinCodes cellPinCodes;

  @SerializedName("postamatBrokenCells")
  @Schema(description = "Список сломанных ячеек почтомата")
  private final PostamatBrokenCells postamatBrokenCells;

  @SerializedName("postamatCellsState")
  @Schema(description = "Список состояний всех ячеек почтомата")
  private final PostamatCellsStateDto postamatCellsState;

  @SerializedName("postamatProfile")
  @Schema(description = "Профиль почтомата")
  private final PostamatProfile postamatProfile;

  /**
   * This field shares its type with postamatCourierExtractOperations; only the JSON key and the
   * constructor position tell the two apart.
   */
  @SerializedName("postamatCourierOperations")
  @Schema(description = "Список операций курьера на вложение")
  private final PostamatCourierOperations postamatCourierOperations;

  @SerializedName("postamatCourierExtractOperations")
  @Schema(description = "Список операций курьера на извлечение")
  private final PostamatCourierOperations postamatCourierExtractOperations;

  @SerializedName("postamatClientOperations")
  @Schema(description = "Список операций клиента")
  private final PostamatClientOperations postamatClientOperations;

  @SerializedName("postamatClientSaleOrIssueOperations")
  @Schema(description = "Список клиентских операций продажи/выдачи почтомата")
  private final PostamatClientSaleOrIssueOperations postamatClientSaleOrIssueOperations;

  @SerializedName("postamatAccessCourierPinCodes")
  @Schema(description = "Информация о доступе курьера к почтомату")
  private final PostamatAccessCourierPinCodes postamatAccessCourierPinCodes;

  /**
   * The JSON key ends in Dto while the field name does not. Renaming the field leaves the wire
   * format unchanged, but editing the annotation changes which payload key is read.
   */
  @SerializedName("registratorMenuProfileDto")
  @Schema(description = "Меню регистратора")
  private final MenuProfileDto registratorMenuProfile;

  @SerializedName("selfCheckoutShowcase")
  @Schema(description = "Товарная витрина")
  private final ShowcaseDto selfCheckoutShowcase;

  @SerializedName("selfCheckoutShowcaseList")
  @Schema(description = "Список товарных позиций без группировки")
  private final ShowcaseListDto selfCheckoutShowcaseList;

  @SerializedName("selfCheckoutProfile")
  @Schema(description = "Товарная витрина КСО")
  private final SelfCheckoutProfile selfCheckoutProfile;

  @SerializedName("adPlayer")
  @Schema(description = "Конфигурация видеоплеера")
  private final AdPlayer adPlayer;

  @SerializedName("adPlaylists")
  @Schema(description = "Список плейлистов рекламы точки")
  private final AdPlaylists adPlaylists;

  @SerializedName("commands")
  @Schema(description = "Список команд для выполнения на точке")
  private final Commands commands;

  @SerializedName("kioskMenu")
  @Schema(description = "Главное меню устройства самообслуживания")
  private final KioskMenu kioskMenu;

  @SerializedName("tradeScalesProfile")
  @Schema(description = "Профиль торговых весов")
  private final TradeScalesProfile tradeScalesProfile;

  @SerializedName("conditionalProfile")
  @Schema(description = "Профиль условий продажи")
  private final ConditionalProfile conditionalProfile;

  /**
   * The payload key is paymentInstrumentsDto while the field is paymentInstruments, the same kind
   * of mismatch as the registrator menu field.
   */
  @SerializedName("paymentInstrumentsDto")
  @Schema(description = "Доступные платёжные инструменты")
  private final PaymentInstruments paymentInstruments;

  /**
   * As a primitive long, version cannot be null, and a payload without this key yields 0.
   */
  @SerializedName("version")
  @Schema(description = "Актуальная версия справочников")
  private final long version;

  /**
   * Returns true only when updateProfile is non-null and its URL is non-null and non-empty. The
   * checks short-circuit left to right, so getUrl is never called on a null profile. For example,
   * a URL of "" gives false, while a URL of a single space gives true, because only emptiness is
   * tested.
   */
  public boolean hasUpdateUrl() {
    return !(updateProfile == null || updateProfile.getUrl() == null || updateProfile.getUrl().isEmpty());
  }

  @Override
  public String toString() {
    // Nested objects render through their own toString and a null field prints as null.
    // openVpnConfig is the only value wrapped in single quotes. The labels
    // registratorMenuProfileDto and paymentInstrumentsDto follow the JSON keys rather than the
    // field names.
    return "ReferencesDto{" +
           "sshKeys=" + sshKeys +
           ", pointPersons=" + pointPersons +
           ", updateProfile=" + updateProfile +
           ", organization=" + organization +
           ", point=" + point +
           ", openVpnConfig='" + openVpnConfig + '\'' +
           ", support=" + support +
           ", postamatModel=" + postamatModel +
           ", cellPinCodes=" + cellPinCodes +
           ", postamatBrokenCells=" + postamatBrokenCells +
           ", postamatCellsState=" + postamatCellsState +
           ", postamatProfile=" + postamatProfile +
           ", postamatCourierOperations=" + postamatCourierOperations +
           ", postamatCourierExtractOperations=" + postamatCourierExtractOperations +
           ", postamatClientOperations=" + postamatClientOperations +
           ", postamatClientSaleOrIssueOperations=" + postamatClientSaleOrIssueOperations +
           ", postamatAccessCourierPinCodes=" + postamatAccessCourierPinCodes +
           ", registratorMenuProfileDto=" + registratorMenuProfile +
           ", selfCheckoutProfile=" + selfCheckoutProfile +
           ", adPlayer=" + adPlayer +
           ", adPlaylists=" + adPlaylists +
           ", commands=" + commands +
           ", kioskMenu=" + kioskMenu +
           ", tradeScalesProfile=" + tradeScalesProfile +
           ", conditionalProfile=" + conditionalProfile +
           ", paymentInstrumentsDto=" + paymentInstruments +
           ", version=" + version +
           '}';
  }

  /**
   * Each getter returns the stored reference itself, so callers work on the same nested objects
   * this instance holds.
   */
  public SshKeysDto getSshKeys() {
    return sshKeys;
  }

  public PointPersonList getPointPersons() {
    return pointPersons;
  }

  public UpdateProfileDto getUpdateProfile() {
    return updateProfile;
  }

  public OrganizationDto getOrganization() {
    return organization;
  }

  public PointDto getPoint() {
    return point;
  }

  public String getOpenVpnConfig() {
    return openVpnConfig;
  }

  public SupportDto getSupport() {
    return support;
  }

  public PostamatModel getPostamatModel() {
    return postamatModel;
  }

  public PostamatCellPinCodes getCellPinCodes() {
    return cellPinCodes;
  }

  public PostamatBrokenCells getPostamatBrokenCells() {
    return postamatBrokenCells;
  }

  public PostamatCellsStateDto getPostamatCellsState() {
    return postamatCellsState;
  }

  public PostamatProfile getPostamatProfile() {
    return postamatProfile;
  }

  public PostamatCourierOperations getPostamatCourierOperations() {
    return postamatCourierOperations;
  }

  /**
   * This returns the extract list, not the insert list from getPostamatCourierOperations. Both
   * share one type, so mixing them up still compiles.
   */
  public PostamatCourierOperations getPostamatCourierExtractOperations() {
    return postamatCourierExtractOperations;
  }

  public PostamatClientOperations getPostamatClientOperations() {
    return postamatClientOperations;
  }

  public PostamatClientSaleOrIssueOperations getPostamatClientSaleOrIssueOperations() {
    return postamatClientSaleOrIssueOperations;
  }

  public PostamatAccessCourierPinCodes getPostamatAccessCourierPinCodes() {
    return postamatAccessCourierPinCodes;
  }

  /**
   * The getter name follows the field, not the registratorMenuProfileDto JSON key.
   */
  public MenuProfileDto getRegistratorMenuProfile() {
    return registratorMenuProfile;
  }

  public ShowcaseDto getSelfCheckoutShowcase() {
    return selfCheckoutShowcase;
  }

  public ShowcaseListDto getSelfCheckoutShowcaseList() {
    return selfCheckoutShowcaseList;
  }

  public SelfCheckoutProfile getSelfCheckoutProfile() {
    return selfCheckoutProfile;
  }

  public AdPlayer getAdPlayer() {
    return adPlayer;
  }

  public AdPlaylists getAdPlaylists() {
    return adPlaylists;
  }

  public Commands getCommands() {
    return commands;
  }

  public KioskMenu getKioskMenu() {
    return kioskMenu;
  }

  public TradeScalesProfile getTradeScalesProfile() {
    return tradeScalesProfile;
  }

  public ConditionalProfile getConditionalProfile() {
    return conditionalProfile;
  }

  public PaymentInstruments getPaymentInstruments() {
    return paymentInstruments;
  }

  /**
   * Returns 0 when the parsed payload had no version key.
   */
  public long getVersion() {
    return version;
  }

  /**
   * Takes all 29 values positionally, in the same order as the fields are declared. No argument is
   * checked, so any of them may be null, including those the schema marks REQUIRED.
   */
  public ReferencesDto(
      SshKeysDto sshKeys,
      PointPersonList pointPersons,
      UpdateProfileDto updateProfile,
      OrganizationDto organization,
      PointDto point,
      String openVpnConfig,
      SupportDto support,
      PostamatModel postamatModel,
      PostamatCellPinCodes cellPinCodes,
      PostamatBrokenCells postamatBrokenCells,
      PostamatCellsStateDto postamatCellsState,
      PostamatProfile postamatProfile,
      PostamatCourierOperations postamatCourierOperations,
      PostamatCourierOperations postamatCourierExtractOperations,
      PostamatClientOperations postamatClientOperations,
      PostamatClientSaleOrIssueOperations postamatClientSaleOrIssueOperations,
      PostamatAccessCourierPinCodes postamatAccessCourierPinCodes,
      MenuProfileDto registratorMenuProfile,
      ShowcaseDto selfCheckoutShowcase,
      ShowcaseListDto selfCheckoutShowcaseList,
      SelfCheckoutProfile selfCheckoutProfile,
      AdPlayer adPlayer,
      AdPlaylists adPlaylists,
      Commands commands,
      KioskMenu kioskMenu,
      TradeScalesProfile tradeScalesProfile,
      ConditionalProfile conditionalProfile,
      PaymentInstruments paymentInstruments,
      long version) {
    // Each argument is assigned directly to its final field without copying, so later changes to a
    // passed object show through the getters.
    this.sshKeys = sshKeys;
    this.pointPersons = pointPersons;
    this.updateProfile = updateProfile;
    this.organization = organization;
    this.point = point;
    this.openVpnConfig = openVpnConfig;
    this.support = support;
    this.postamatModel = postamatModel;
    this.cellPinCodes = cellPinCodes;
    this.postamatBrokenCells = postamatBrokenCells;
    this.postamatCellsState = postamatCellsState;
    this.postamatProfile = postamatProfile;
    this.postamatCourierOperations = postamatCourierOperations;
    // Swapping this argument with the previous one at a call site compiles, but it exchanges the
    // insert and extract operations.
    this.postamatCourierExtractOperations = postamatCourierExtractOperations;
    this.postamatClientOperations = postamatClientOperations;
    this.postamatClientSaleOrIssueOperations = postamatClientSaleOrIssueOperations;
    this.postamatAccessCourierPinCodes = postamatAccessCourierPinCodes;
    this.registratorMenuProfile = registratorMenuProfile;
    this.selfCheckoutShowcase = selfCheckoutShowcase;
    this.selfCheckoutShowcaseList = selfCheckoutShowcaseList;
    this.selfCheckoutProfile = selfCheckoutProfile;
    this.adPlayer = adPlayer;
    this.adPlaylists = adPlaylists;
    this.commands = commands;
    this.kioskMenu = kioskMenu;
    this.tradeScalesProfile = tradeScalesProfile;
    this.conditionalProfile = conditionalProfile;
    this.paymentInstruments = paymentInstruments;
    // Because version is the only primitive, a caller that passes 0 produces the same state as a
    // parsed payload that lacked the key.
    this.version = version;
  }
}
