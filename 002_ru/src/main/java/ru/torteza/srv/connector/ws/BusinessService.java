/*
 * Declares a SOAP web-service contract as a JAX-WS endpoint interface. Each operation uses
 * document/literal bare style. Every method takes exactly one body parameter and a PackageHeader
 * carried as an in/out SOAP header, and returns one body element. That element is a boolean, a
 * number or a structured result object. No state or logic lives here. The annotations alone fix
 * the operation names, SOAPAction values, element names and namespace that callers and the
 * implementing class must agree on. Any change to them is a change to the wire contract, even when
 * the Java signatures stay the same.
 */
package ru.torteza.srv.connector.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebParam.Mode;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.jws.soap.SOAPBinding.ParameterStyle;
import javax.xml.ws.Holder;

import ru.torteza.reference.adv.AdvStatisticRequest;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatisticsRequest;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.connector.ws.stub.ActivationRequest;
import ru.torteza.srv.connector.ws.stub.BonusRequest;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmountRequest;
import ru.torteza.srv.connector.ws.stub.BoxInfoRequest;
import ru.torteza.srv.connector.ws.stub.BoxStatusRequest;
import ru.torteza.srv.connector.ws.stub.CardGoodsResponse;
import ru.torteza.srv.connector.ws.stub.CardRequest;
import ru.torteza.srv.connector.ws.stub.CbcStatusRequest;
import ru.torteza.srv.connector.ws.stub.CheckCopyRequest;
import ru.torteza.srv.connector.ws.stub.ClientPaymentRequest;
import ru.torteza.srv.connector.ws.stub.CloseDayReportRequest;
import ru.torteza.srv.connector.ws.stub.CommandResultRequest;
import ru.torteza.srv.connector.ws.stub.DemandRequest;
import ru.torteza.srv.connector.ws.stub.DeviceInfoRequest;
import ru.torteza.srv.connector.ws.stub.DeviceStatusRequest;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.EventRequest;
import ru.torteza.srv.connector.ws.stub.FindOperationRequest;
import ru.torteza.srv.connector.ws.stub.GroupOperationRequest;
import ru.torteza.srv.connector.ws.stub.HoldRequest;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.srv.connector.ws.stub.JammRequest;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionRequest;
import ru.torteza.srv.connector.ws.stub.MoneyCollectionResponse;
import ru.torteza.srv.connector.ws.stub.NetworkDeviceRequest;
import ru.torteza.srv.connector.ws.stub.OperationCopyResult;
import ru.torteza.srv.connector.ws.stub.OperationRequest;
import ru.torteza.srv.connector.ws.stub.OperationResult;
import ru.torteza.srv.connector.ws.stub.OperationStub;
import ru.torteza.srv.connector.ws.stub.PackageHeader;
import ru.torteza.srv.connector.ws.stub.PayerRequest;
import ru.torteza.srv.connector.ws.stub.PreBuyRequest;
import ru.torteza.srv.connector.ws.stub.PreBuyResult;
import ru.torteza.srv.connector.ws.stub.ReferencesStub;
import ru.torteza.srv.connector.ws.stub.RequestStub;
import ru.torteza.srv.connector.ws.stub.SalesConfirmRequest;
import ru.torteza.srv.connector.ws.stub.StatisticsRequest;
import ru.torteza.srv.connector.ws.stub.SystemInfoRequest;
import ru.torteza.srv.connector.ws.stub.UpdateState;
import ru.torteza.srv.connector.ws.stub.VerifyRequest;
import ru.torteza.srv.connector.ws.stub.ZReportInfoRequest;
import ru.torteza.srv.connector.ws.stub.advanced.AdvancedResponse;
import ru.torteza.srv.connector.ws.stub.advanced.RequestData;

@WebService(targetNamespace = "http://soft-logic.ru", name = "Business")

@SOAPBinding(parameterStyle = ParameterStyle.BARE)
public interface BusinessService {

    /**
     * No operationName is given, so the Java method name becomes the WSDL operation name. Renaming
     * this method, or any other one here without operationName, renames the operation for every
     * caller. The request is a BoxInfoRequest in the body, and the whole reply is a single boolean
     * element.
     */
    @WebMethod(action = "http://soft-logic.ru/boxInfo")
    @WebResult(name = "boxInfoResponse", targetNamespace = "http://soft-logic.ru", partName = "boxInfoResponse")
    boolean boxInfo(
            @WebParam(partName = "boxInfoRequest", name = "boxInfoRequest", targetNamespace = "http://soft-logic.ru") BoxInfoRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Same shape as boxInfo: one request object in the body, the PackageHeader holder as an in/out
     * SOAP header, and a boolean reply. Whatever value the holder holds when the method returns is
     * marshalled back as the response header, so an implementation answers through both the return
     * value and the holder.
     */
    @WebMethod(action = "http://soft-logic.ru/boxStatus")
    @WebResult(name = "boxStatusResponse", targetNamespace = "http://soft-logic.ru", partName = "boxStatusResponse")
    boolean boxStatus(
            @WebParam(partName = "boxStatusRequest", name = "boxStatusRequest", targetNamespace = "http://soft-logic.ru") BoxStatusRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The action string is sent as the SOAPAction of the request and can be used to route it. Each
     * operation here keeps its own action, and reusing one for two methods would make that routing
     * ambiguous.
     */
    @WebMethod(action = "http://soft-logic.ru/boxAmount")
    @WebResult(name = "boxAmountResponse", targetNamespace = "http://soft-logic.ru", partName = "boxAmountResponse")
    boolean boxAmount(
            @WebParam(partName = "boxAmountRequest", name = "boxAmountRequest", targetNamespace = "http://soft-logic.ru") BoxAmountRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The body is a single int element, so the request carries one number and no structure. The
     * reply is again a bare boolean.
     */
    @WebMethod(action = "http://soft-logic.ru/ping")
    @WebResult(name = "pingResponse", targetNamespace = "http://soft-logic.ru", partName = "pingResponse")
    boolean ping(
            @WebParam(partName = "pingRequest", name = "pingRequest", targetNamespace = "http://soft-logic.ru") int parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The only operation that takes a short and returns a long. JAXB binds these primitives to
     * their matching XML Schema types, so widening or narrowing either Java type changes the
     * schema the callers were built against.
     */
    @WebMethod(action = "http://soft-logic.ru/balance")
    @WebResult(name = "balanceResponse", targetNamespace = "http://soft-logic.ru", partName = "balanceResponse")
    long balance(
            @WebParam(partName = "balanceRequest", name = "balanceRequest", targetNamespace = "http://soft-logic.ru") short parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The request is a plain int. The reply is a MoneyCollectionResponse object rather than a
     * flag, so the result data travels in the body while the header still comes back through the
     * holder.
     */
    @WebMethod(action = "http://soft-logic.ru/getCollections")
    @WebResult(name = "getCollectionsResponse", targetNamespace = "http://soft-logic.ru", partName = "getCollectionsResponse")
    MoneyCollectionResponse getCollections(
            @WebParam(partName = "getCollectionsRequest", name = "getCollectionsRequest", targetNamespace = "http://soft-logic.ru") int parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Has exactly the same Java parameter and return types as getCollections. Only the operation
     * name, the SOAPAction and the element names getCollectionsNgRequest and
     * getCollectionsNgResponse tell the two apart. With bare style these names must stay distinct
     * so the incoming body can be matched to the right method.
     */
    @WebMethod(action = "http://soft-logic.ru/getCollectionsNg")
    @WebResult(name = "getCollectionsNgResponse", targetNamespace = "http://soft-logic.ru", partName = "getCollectionsNgResponse")
    MoneyCollectionResponse getCollectionsNg(
            @WebParam(partName = "getCollectionsNgRequest", name = "getCollectionsNgRequest", targetNamespace = "http://soft-logic.ru") int parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is called communal, but its body elements are getCommunalRequest and
     * getCommunalResponse. A caller building or matching messages must use these element names,
     * not the operation name. It takes a PayerId and returns a Calculation, both from the
     * srv.api.communal package rather than from the stub package.
     */
    @WebMethod(action = "http://soft-logic.ru/communal")
    @WebResult(name = "getCommunalResponse", targetNamespace = "http://soft-logic.ru", partName = "getCommunalResponse")
    Calculation communal(
            @WebParam(partName = "getCommunalRequest", name = "getCommunalRequest", targetNamespace = "http://soft-logic.ru") PayerId parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Follows the same naming split as communal: operation payer, elements getPayerRequest and
     * getPayerResponse. The request type is a stub PayerRequest, while the reply is a
     * PayerResponse from the api package.
     */
    @WebMethod(action = "http://soft-logic.ru/payer")
    @WebResult(name = "getPayerResponse", targetNamespace = "http://soft-logic.ru", partName = "getPayerResponse")
    PayerResponse payer(
            @WebParam(partName = "getPayerRequest", name = "getPayerRequest", targetNamespace = "http://soft-logic.ru") PayerRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a FindOperationRequest and returns a FindOperationResult. It is one of the operations
     * whose reply carries data instead of a flag.
     */
    @WebMethod(action = "http://soft-logic.ru/getOperations")
    @WebResult(name = "getOperationsResponse", targetNamespace = "http://soft-logic.ru", partName = "getOperationsResponse")
    FindOperationResult getOperations(
            @WebParam(partName = "getOperationsRequest", name = "getOperationsRequest", targetNamespace = "http://soft-logic.ru") FindOperationRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a CheckCopyRequest and returns an OperationCopyResult. Operation, action and element
     * names all share the checkCopy stem.
     */
    @WebMethod(action = "http://soft-logic.ru/checkCopy")
    @WebResult(name = "checkCopyResponse", targetNamespace = "http://soft-logic.ru", partName = "checkCopyResponse")
    OperationCopyResult checkCopy(
            @WebParam(partName = "checkCopyRequest", name = "checkCopyRequest", targetNamespace = "http://soft-logic.ru") CheckCopyRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * A DemandRequest goes in the body, and the whole reply is one boolean element named
     * demandResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/demand")
    @WebResult(name = "demandResponse", targetNamespace = "http://soft-logic.ru", partName = "demandResponse")
    boolean demand(
            @WebParam(partName = "demandRequest", name = "demandRequest", targetNamespace = "http://soft-logic.ru") DemandRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The Java name and operation are orequest, but the elements are requestRequest and
     * requestResponse. The element names do not contain the leading letter of the operation. It
     * accepts a RequestStub and replies with a RequestResult.
     */
    @WebMethod(action = "http://soft-logic.ru/orequest")
    @WebResult(name = "requestResponse", targetNamespace = "http://soft-logic.ru", partName = "requestResponse")
    RequestResult orequest(
            @WebParam(partName = "requestRequest", name = "requestRequest", targetNamespace = "http://soft-logic.ru") RequestStub parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    @WebMethod(operationName = "encashment", action = "http://soft-logic.ru/encashment")
    @WebResult(name = "encashmentResponse")
    boolean updateEncashmentStatus(
            @WebParam(name = "encashmentRequest", targetNamespace = "http://soft-logic.ru") EncashmentResult parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a RequestData and returns an AdvancedResponse, both from the stub.advanced package.
     * The body element names are advancedRequest and advancedResponse, not forms of arequest.
     */
    @WebMethod(action = "http://soft-logic.ru/arequest")
    @WebResult(name = "advancedResponse", targetNamespace = "http://soft-logic.ru", partName = "advancedResponse")
    AdvancedResponse arequest(
            @WebParam(partName = "advancedRequest", name = "advancedRequest", targetNamespace = "http://soft-logic.ru") RequestData parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    @WebMethod(action = "http://soft-logic.ru/references")
    @WebResult(name = "referencesResponse", targetNamespace = "http://soft-logic.ru", partName = "referencesResponse")
    ReferencesStub references(
            @WebParam(name = "referencesRequest", targetNamespace = "http://soft-logic.ru") int parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is registerSales, but the body type is SalesConfirmRequest under the element
     * registerSalesRequest. The reply is a boolean.
     */
    @WebMethod(action = "http://soft-logic.ru/registerSales")
    @WebResult(name = "registerSalesResponse", targetNamespace = "http://soft-logic.ru", partName = "registerSalesResponse")
    boolean registerSales(
            @WebParam(partName = "registerSalesRequest", name = "registerSalesRequest", targetNamespace = "http://soft-logic.ru") SalesConfirmRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a PreBuyRequest and returns a PreBuyResult, both stub types under preBuyRequest and
     * preBuyResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/preBuy")
    @WebResult(name = "preBuyResponse", targetNamespace = "http://soft-logic.ru", partName = "preBuyResponse")
    PreBuyResult preBuy(
            @WebParam(partName = "preBuyRequest", name = "preBuyRequest", targetNamespace = "http://soft-logic.ru") PreBuyRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a stub CardRequest and returns a CardOperation from the srv.api.card package, under
     * the cardsRequest and cardsResponse elements.
     */
    @WebMethod(action = "http://soft-logic.ru/cards")
    @WebResult(name = "cardsResponse", targetNamespace = "http://soft-logic.ru", partName = "cardsResponse")
    CardOperation cards(
            @WebParam(partName = "cardsRequest", name = "cardsRequest", targetNamespace = "http://soft-logic.ru") CardRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The request is only an int, while the reply is a structured CardGoodsResponse object.
     */
    @WebMethod(action = "http://soft-logic.ru/cardGoods")
    @WebResult(name = "cardGoodsResponse", targetNamespace = "http://soft-logic.ru", partName = "cardGoodsResponse")
    CardGoodsResponse cardGoods(
            @WebParam(partName = "cardGoodsRequest", name = "cardGoodsRequest", targetNamespace = "http://soft-logic.ru") int parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a stub ActivationRequest and returns an ActivationResult from the srv.api.cbc package.
     */
    @WebMethod(action = "http://soft-logic.ru/activation")
    @WebResult(name = "activationResponse", targetNamespace = "http://soft-logic.ru", partName = "activationResponse")
    ActivationResult activation(
            @WebParam(partName = "activationRequest", name = "activationRequest", targetNamespace = "http://soft-logic.ru") ActivationRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a CbcStatusRequest and returns a boolean under cbcStatusResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/cbcStatus")
    @WebResult(name = "cbcStatusResponse", targetNamespace = "http://soft-logic.ru", partName = "cbcStatusResponse")
    boolean cbcStatus(
            @WebParam(partName = "cbcStatusRequest", name = "cbcStatusRequest", targetNamespace = "http://soft-logic.ru") CbcStatusRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The body type is UpdateState under the element updateStateRequest. The Java method shares
     * its name with the operation, so renaming either side changes the wire operation.
     */
    @WebMethod(action = "http://soft-logic.ru/updateState")
    @WebResult(name = "updateStateResponse", targetNamespace = "http://soft-logic.ru", partName = "updateStateResponse")
    boolean updateState(
            @WebParam(partName = "updateStateRequest", name = "updateStateRequest", targetNamespace = "http://soft-logic.ru") UpdateState parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is the plural events, but the elements are the singular eventRequest and
     * eventResponse. A caller must send eventRequest.
     */
    @WebMethod(action = "http://soft-logic.ru/events")
    @WebResult(name = "eventResponse", targetNamespace = "http://soft-logic.ru", partName = "eventResponse")
    boolean events(
            @WebParam(partName = "eventRequest", name = "eventRequest", targetNamespace = "http://soft-logic.ru") EventRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is infos, but the body element is deviceInfoRequest and the reply is
     * deviceInfoResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/infos")
    @WebResult(name = "deviceInfoResponse", targetNamespace = "http://soft-logic.ru", partName = "deviceInfoResponse")
    boolean infos(
            @WebParam(partName = "deviceInfoRequest", name = "deviceInfoRequest", targetNamespace = "http://soft-logic.ru") DeviceInfoRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Uses the same DeviceInfoRequest Java type as infos, but under the deviceInfoNgRequest
     * element. The two operations are told apart only by their element names and actions, so those
     * must not converge.
     */
    @WebMethod(action = "http://soft-logic.ru/infosNg")
    @WebResult(name = "deviceInfoNgResponse", targetNamespace = "http://soft-logic.ru", partName = "deviceInfoNgResponse")
    boolean infosNg(
            @WebParam(partName = "deviceInfoNgRequest", name = "deviceInfoNgRequest", targetNamespace = "http://soft-logic.ru") DeviceInfoRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The element names SystemInfoRequest and SystemInfoResponse start with a capital letter,
     * unlike every other element here. XML names are case-sensitive, so normalising their case
     * breaks callers. The Java parameter name has no effect on the wire.
     */
    @WebMethod(action = "http://soft-logic.ru/systemInfo")
    @WebResult(name = "SystemInfoResponse", targetNamespace = "http://soft-logic.ru", partName = "SystemInfoResponse")
    boolean systemInfo(
        @WebParam(partName = "SystemInfoRequest", name = "SystemInfoRequest", targetNamespace = "http://soft-logic.ru") SystemInfoRequest systemInfoRequest,
        @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT)
        Holder<PackageHeader> packageHeader
    );

    /**
     * Sends a MoneyCollectionRequest and gets a boolean back. This differs from getCollections,
     * which takes an int and returns a MoneyCollectionResponse object.
     */
    @WebMethod(action = "http://soft-logic.ru/moneyCollection")
    @WebResult(name = "moneyCollectionResponse", targetNamespace = "http://soft-logic.ru", partName = "moneyCollectionResponse")
    boolean moneyCollection(
            @WebParam(partName = "moneyCollectionRequest", name = "moneyCollectionRequest", targetNamespace = "http://soft-logic.ru") MoneyCollectionRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Shares the MoneyCollectionRequest type with moneyCollection but uses
     * moneyCollectionNgRequest and moneyCollectionNgResponse. The element names and action are its
     * only distinction on the wire.
     */
    @WebMethod(action = "http://soft-logic.ru/moneyCollectionNg")
    @WebResult(name = "moneyCollectionNgResponse", targetNamespace = "http://soft-logic.ru", partName = "moneyCollectionNgResponse")
    boolean moneyCollectionNg(
            @WebParam(partName = "moneyCollectionNgRequest", name = "moneyCollectionNgRequest", targetNamespace = "http://soft-logic.ru") MoneyCollectionRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The singular operation takes an OperationStub and returns a ProcessingResult from the
     * srv.api.operation package. It is unrelated in types to the plural operations below.
     */
    @WebMethod(action = "http://soft-logic.ru/operation")
    @WebResult(name = "operationResponse", targetNamespace = "http://soft-logic.ru", partName = "operationResponse")
    ProcessingResult operation(
            @WebParam(partName = "operationRequest", name = "operationRequest", targetNamespace = "http://soft-logic.ru") OperationStub parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes an OperationRequest and returns only a boolean under operationsResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/operations")
    @WebResult(name = "operationsResponse", targetNamespace = "http://soft-logic.ru", partName = "operationsResponse")
    boolean operations(
            @WebParam(partName = "operationsRequest", name = "operationsRequest", targetNamespace = "http://soft-logic.ru") OperationRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Accepts the same OperationRequest type as operations, but returns an OperationResult object.
     * Its distinct element names are what let a bare body reach this method rather than
     * operations.
     */
    @WebMethod(action = "http://soft-logic.ru/operationsWithResult")
    @WebResult(name = "operationsWithResultResponse", targetNamespace = "http://soft-logic.ru", partName = "operationsWithResultResponse")
    OperationResult operationsWithResult(
            @WebParam(partName = "operationsWithResultRequest", name = "operationsWithResultRequest", targetNamespace = "http://soft-logic.ru") OperationRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a GroupOperationRequest and returns a boolean under groupOperationsResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/groupOperations")
    @WebResult(name = "groupOperationsResponse", targetNamespace = "http://soft-logic.ru", partName = "groupOperationsResponse")
    boolean groupOperations(
            @WebParam(partName = "groupOperationsRequest", name = "groupOperationsRequest", targetNamespace = "http://soft-logic.ru") GroupOperationRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a StatisticsRequest under statisticsRequest and returns a boolean.
     */
    @WebMethod(action = "http://soft-logic.ru/statistics")
    @WebResult(name = "statisticsResponse", targetNamespace = "http://soft-logic.ru", partName = "statisticsResponse")
    boolean statistics(
            @WebParam(partName = "statisticsRequest", name = "statisticsRequest", targetNamespace = "http://soft-logic.ru") StatisticsRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Shares the StatisticsRequest type with statistics. Only the statisticsNgRequest and
     * statisticsNgResponse element names and its own action separate it from statistics.
     */
    @WebMethod(action = "http://soft-logic.ru/statisticsNg")
    @WebResult(name = "statisticsNgResponse", targetNamespace = "http://soft-logic.ru", partName = "statisticsNgResponse")
    boolean statisticsNg(
            @WebParam(partName = "statisticsNgRequest", name = "statisticsNgRequest", targetNamespace = "http://soft-logic.ru") StatisticsRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a JammRequest and returns a boolean under jammResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/jamm")
    @WebResult(name = "jammResponse", targetNamespace = "http://soft-logic.ru", partName = "jammResponse")
    boolean jamm(
            @WebParam(partName = "jammRequest", name = "jammRequest", targetNamespace = "http://soft-logic.ru") JammRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The request type NetworkStatisticsRequest comes from the srv.api.network package, not from
     * the stub package used by most other requests.
     */
    @WebMethod(action = "http://soft-logic.ru/networkStatistics")
    @WebResult(name = "networkStatisticsResponse", targetNamespace = "http://soft-logic.ru", partName = "networkStatisticsResponse")
    boolean networkStatistics(
            @WebParam(partName = "networkStatisticsRequest", name = "networkStatisticsRequest", targetNamespace = "http://soft-logic.ru") NetworkStatisticsRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The request type AdvStatisticRequest is imported from the ru.torteza.reference.adv package.
     * Its schema is therefore owned outside the stub types, and changes there alter this
     * operation's contract.
     */
    @WebMethod(action = "http://soft-logic.ru/advStatistic")
    @WebResult(name = "advStatisticResponse", targetNamespace = "http://soft-logic.ru", partName = "advStatisticResponse")
    boolean advStatistic(
            @WebParam(partName = "advStatisticRequest", name = "advStatisticRequest", targetNamespace = "http://soft-logic.ru") AdvStatisticRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is statuses, but the elements are deviceStatusRequest and
     * deviceStatusResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/statuses")
    @WebResult(name = "deviceStatusResponse", targetNamespace = "http://soft-logic.ru", partName = "deviceStatusResponse")
    boolean statuses(
            @WebParam(partName = "deviceStatusRequest", name = "deviceStatusRequest", targetNamespace = "http://soft-logic.ru") DeviceStatusRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Uses the same DeviceStatusRequest type as statuses under deviceStatusNgRequest. As with the
     * other Ng pairs, the element names and action are what keep the two apart.
     */
    @WebMethod(action = "http://soft-logic.ru/statusesNg")
    @WebResult(name = "deviceStatusNgResponse", targetNamespace = "http://soft-logic.ru", partName = "deviceStatusNgResponse")
    boolean statusesNg(
            @WebParam(partName = "deviceStatusNgRequest", name = "deviceStatusNgRequest", targetNamespace = "http://soft-logic.ru") DeviceStatusRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is networks, and the elements are networkDeviceRequest and
     * networkDeviceResponse with a NetworkDeviceRequest body.
     */
    @WebMethod(action = "http://soft-logic.ru/networks")
    @WebResult(name = "networkDeviceResponse", targetNamespace = "http://soft-logic.ru", partName = "networkDeviceResponse")
    boolean networks(
            @WebParam(partName = "networkDeviceRequest", name = "networkDeviceRequest", targetNamespace = "http://soft-logic.ru") NetworkDeviceRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation is commands, but the body is a CommandResultRequest under
     * commandResultRequest, and the reply is a boolean.
     */
    @WebMethod(action = "http://soft-logic.ru/commands")
    @WebResult(name = "commandResultResponse", targetNamespace = "http://soft-logic.ru", partName = "commandResultResponse")
    boolean commands(
            @WebParam(partName = "commandResultRequest", name = "commandResultRequest", targetNamespace = "http://soft-logic.ru") CommandResultRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a VerifyRequest and returns a VerifyResult from the srv.api.verify package.
     */
    @WebMethod(action = "http://soft-logic.ru/verify")
    @WebResult(name = "verifyResponse", targetNamespace = "http://soft-logic.ru", partName = "verifyResponse")
    VerifyResult verify(
            @WebParam(partName = "verifyRequest", name = "verifyRequest", targetNamespace = "http://soft-logic.ru") VerifyRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The body element is named modemState, not modemRequest, and carries a ModemState from the
     * srv.api.modem package. The reply element is modemResponse.
     */
    @WebMethod(action = "http://soft-logic.ru/modem")
    @WebResult(name = "modemResponse", targetNamespace = "http://soft-logic.ru", partName = "modemResponse")
    boolean modem(
            @WebParam(partName = "modemState", name = "modemState", targetNamespace = "http://soft-logic.ru") ModemState parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Like ping, the request is one int element and the reply one boolean element.
     */
    @WebMethod(action = "http://soft-logic.ru/space")
    @WebResult(name = "spaceResponse", targetNamespace = "http://soft-logic.ru", partName = "spaceResponse")
    boolean space(
            @WebParam(partName = "spaceRequest", name = "spaceRequest", targetNamespace = "http://soft-logic.ru") int parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a ClientPaymentRequest and returns an int under clientPaymentsResponse. The count or
     * code it carries is set by the implementation.
     */
    @WebMethod(action = "http://soft-logic.ru/clientPayments")
    @WebResult(name = "clientPaymentsResponse", targetNamespace = "http://soft-logic.ru", partName = "clientPaymentsResponse")
    int clientPayments(
            @WebParam(partName = "clientPaymentsRequest", name = "clientPaymentsRequest", targetNamespace = "http://soft-logic.ru") ClientPaymentRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a BonusRequest and returns a structured BonusResult, both stub types.
     */
    @WebMethod(action = "http://soft-logic.ru/registerBonus")
    @WebResult(name = "registerBonusResponse", targetNamespace = "http://soft-logic.ru", partName = "registerBonusResponse")
    BonusResult registerBonus(
            @WebParam(partName = "registerBonusRequest", name = "registerBonusRequest", targetNamespace = "http://soft-logic.ru") BonusRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The body is a single String element and the reply an int. Because a String is a reference
     * type, the implementation receives whatever the unmarshaller produces for that element,
     * including a possible null.
     */
    @WebMethod(action = "http://soft-logic.ru/useBonus")
    @WebResult(name = "useBonusResponse", targetNamespace = "http://soft-logic.ru", partName = "useBonusResponse")
    int useBonus(
            @WebParam(partName = "useBonusRequest", name = "useBonusRequest", targetNamespace = "http://soft-logic.ru") String parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * The operation and action carry a B64 suffix, but the elements are registerZreportRequest and
     * registerZreportResponse. The body type is ZReportInfoRequest.
     */
    @WebMethod(action = "http://soft-logic.ru/registerZreportB64")
    @WebResult(name = "registerZreportResponse", targetNamespace = "http://soft-logic.ru", partName = "registerZreportResponse")
    boolean registerZreportB64(
            @WebParam(partName = "registerZreportRequest", name = "registerZreportRequest", targetNamespace = "http://soft-logic.ru") ZReportInfoRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    @WebMethod(operationName = "registrationRiskFactors", action = "http://soft-logic.ru/registrationRiskFactors")
    @WebResult(name = "registrationRiskFactorsResponse")
    boolean registrationRiskFactors(
            @WebParam(name = "registrationRiskFactorsRequest", targetNamespace = "http://soft-logic.ru") EnvRiskFactors parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, partName = "packageHeader", mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * Takes a HoldRequest and returns a HoldResponse. Like encashment, it leaves partName unset on
     * both parameters and the result, and sets no namespace on the result.
     */
    @WebMethod(operationName = "hold", action = "http://soft-logic.ru/hold")
    @WebResult(name = "holdResponse")
    HoldResponse hold(
            @WebParam(name = "holdRequest", targetNamespace = "http://soft-logic.ru") HoldRequest parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, mode = Mode.INOUT) Holder<PackageHeader> packageHeader);

    /**
     * operationName fixes the wire operation as fiscalControllerState, while the Java method is
     * sendFiscalControllerState. The body element uses the same local name as the operation and
     * carries a FiscalControllerState from the srv.api.fcontroller package.
     */
    @WebMethod(operationName = "fiscalControllerState", action = "http://soft-logic.ru/fiscalControllerState")
    @WebResult(name = "fiscalControllerStateResponse")
    boolean sendFiscalControllerState(
            @WebParam(name = "fiscalControllerState", targetNamespace = "http://soft-logic.ru") FiscalControllerState parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, mode = Mode.INOUT)
            Holder<PackageHeader> packageHeader
    );

    /**
     * The wire operation is fiscalInfo rather than the Java name sendFiscalInfo. The body element
     * is also named fiscalInfo and carries a FiscalInfo from the srv.api.fiscalinfo package.
     */
    @WebMethod(operationName = "fiscalInfo", action = "http://soft-logic.ru/fiscalInfo")
    @WebResult(name = "fiscalInfoResponse")
    boolean sendFiscalInfo(
            @WebParam(name = "fiscalInfo", targetNamespace = "http://soft-logic.ru") FiscalInfo parameters,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, mode = Mode.INOUT)
            Holder<PackageHeader> packageHeader
    );

    /**
     * The request element is closeDayReportRequest, without the register prefix, while the result
     * is named registerCloseDayReportResponse. The body is a CloseDayReportRequest, and the reply
     * is a boolean.
     */
    @WebMethod(operationName = "registerCloseDayReport", action = "http://soft-logic.ru/registerCloseDayReport")
    @WebResult(name = "registerCloseDayReportResponse")
    boolean registerCloseDayReport(
            @WebParam(name = "closeDayReportRequest", targetNamespace = "http://soft-logic.ru") CloseDayReportRequest request,
            @WebParam(name = "packageHeader", targetNamespace = "http://soft-logic.ru", header = true, mode = Mode.INOUT)
            Holder<PackageHeader> packageHeader
    );
}
