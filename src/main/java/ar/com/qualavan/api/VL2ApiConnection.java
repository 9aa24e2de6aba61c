/*
 * Blocking HTTP client for a server's "/client" API. Each method opens a new Jsoup connection to
 * url plus an endpoint path, adds form fields (usually the token), executes it and maps the
 * response body with Gson onto a response class. The only shared state is the base URL and the
 * timeout, both fixed in the constructor, so no call depends on an earlier one on this side. Any
 * exception, whether network failure, timeout, error HTTP status or bad JSON, is caught and
 * rethrown as ApiException with code E_999. The token is attached to that exception only by the
 * GET getters, and the other methods pass null.
 */
package ar.com.qualavan.api;

import ar.com.qualavan.api.responses.AuthenticateApiResponse;
import ar.com.qualavan.api.responses.BalancesApiResponse;
import ar.com.qualavan.api.responses.CashboxStatusApiResponse;
import ar.com.qualavan.api.responses.ClientApiResponse;
import ar.com.qualavan.api.responses.MerchantInfoApiResponse;
import ar.com.qualavan.api.responses.MovementHabilitationsApiResponse;
import ar.com.qualavan.api.responses.ProductInformationApiResponse;
import ar.com.qualavan.api.responses.ProductsApiResponse;
import ar.com.qualavan.api.responses.PromotionsApiResponse;
import ar.com.qualavan.api.responses.SubeNewsResponse;
import ar.com.qualavan.api.responses.SubeSimpleResponse;
import ar.com.qualavan.api.responses.SubeTATCResponse;
import ar.com.qualavan.api.responses.SubeTCTCResponse;
import ar.com.qualavan.api.responses.SubeTDIFResponse;
import ar.com.qualavan.api.responses.SubeTILGResponse;
import ar.com.qualavan.api.responses.TicketApiResponse;
import ar.com.qualavan.api.responses.TicketsApiResponse;
import ar.com.qualavan.api.responses.TxeInformationApiResponse;
import ar.com.qualavan.util.CustomUtils;

import com.google.gson.Gson;

import java.util.Date;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class VL2ApiConnection {
	/**
	 * Base URL with "/client" already appended; every endpoint path is concatenated directly after
	 * it.
	 */
	private final String url;
	/**
	 * Passed unchanged to every Jsoup connection, where it is read as milliseconds and 0 means no
	 * limit; a null value fails on unboxing inside the try and so surfaces as E_999.
	 */
	private final Integer timeout;
	
	public VL2ApiConnection(String url, Integer timeout) {
		// Example: a base of "X" becomes "X/client", and authenticate then targets
		// "X/client/authenticate". A base that ends in a slash produces a double slash.
		this.url = url+"/client";
		this.timeout = timeout;
	}
	
	/**
	 * Sends the four credential fields as a POST form to /authenticate. No token exists yet, so a
	 * failure is reported with a null token.
	 */
	public AuthenticateApiResponse authenticate(String username, String password, String deviceId, String deviceDetail) throws ApiException {
		try{
			// ignoreContentType(true) is needed because Jsoup otherwise refuses responses that are
			// not HTML or XML, and these bodies are JSON.
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/authenticate").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			
			jsoupConnection.data("username", username);
			jsoupConnection.data("password", password);
			jsoupConnection.data("deviceId", deviceId);
			jsoupConnection.data("deviceDetail", deviceDetail);
			
			// execute() throws on a timeout or on a non-2xx status, because errors are not ignored
			// on this connection, so an error body is never parsed.
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			// Gson fills fields by name and ignores unknown ones. An empty body yields null rather
			// than an exception, so callers can receive a null response.
			return gson.fromJson(jsonResultString, AuthenticateApiResponse.class);
		} catch (Exception ex) {
			// The original exception is discarded, so the caller can tell only that the request
			// failed and not why.
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * GET request, since no method is set and Jsoup defaults to GET, so token and params travel in
	 * the query string. ticketNumber is inserted into the path without encoding.
	 */
	public TicketApiResponse ticket(String token, String ticketNumber, Map<String, String> params) throws ApiException {
		try{
		Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/ticket/"+ticketNumber).ignoreContentType(true).timeout(timeout);

		jsoupConnection.data("token", token);
				
		// params must be non-null, otherwise the NullPointerException is turned into E_999. Keys
		// are appended after token, and a repeated key such as "token" is sent twice rather than
		// replaced.
		for(Map.Entry<String, String> entry : params.entrySet()){
			jsoupConnection.data(entry.getKey(), entry.getValue());
		}
		
		String jsonResultString = jsoupConnection.execute().body();
		
		// Parse al Gson
		Gson gson = new Gson();
		return gson.fromJson(jsonResultString, TicketApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POSTs one step of a transaction definition. The flag only picks the endpoint, and the form
	 * fields are the same either way.
	 */
	public ClientApiResponse txe(String token, String idTxeDefinition, Integer step, Map<String, String> params, boolean useValidate) throws ApiException {
		// Example: useValidate true posts to "X/client/txe/validate", and false posts to
		// "X/client/txe".
		String endPoint = (useValidate) ? "/txe/validate" : "/txe";
		try{
		Connection jsoupConnection = Jsoup.connect(this.getUrl()+endPoint).ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);

		// The definition id is sent under the field name "idProduct".
		jsoupConnection.data("idProduct", idTxeDefinition);
		// step must be non-null, because toString() on null throws inside the try and is reported
		// as E_999.
		jsoupConnection.data("step", step.toString());
		jsoupConnection.data("token", token);
		
		// Extra fields are appended after the fixed ones, so they add values instead of overriding
		// idProduct, step or token.
		for(Map.Entry<String, String> entry : params.entrySet()){
			jsoupConnection.data(entry.getKey(), entry.getValue());
		}
		
		String jsonResultString = jsoupConnection.execute().body();
		
		// Parse al Gson
		Gson gson = new Gson();
		return gson.fromJson(jsonResultString, ClientApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * Convenience overload that always uses the plain /txe endpoint.
	 */
	public ClientApiResponse txe(String token, String idTxeDefinition, Integer step, Map<String, String> params) throws ApiException {
		return txe(token, idTxeDefinition, step, params, false);
	}
	
	/**
	 * The id segment of the path is the constant 0, so the request differs between calls only in
	 * its detail and token fields.
	 */
	public ClientApiResponse reverseTxe(String token, String detail) throws ApiException {
		try{
		Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/txe/"+0+"/reverse").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
		
		jsoupConnection.data("detail", detail);
		jsoupConnection.data("token", token);
		
		String jsonResultString = jsoupConnection.execute().body();
		
		// Parse al Gson
		Gson gson = new Gson();
		return gson.fromJson(jsonResultString, ClientApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * Unauthenticated GET to /version, parsed into the generic ClientApiResponse.
	 */
	public ClientApiResponse getServerVersion() throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/version").ignoreContentType(true).timeout(timeout);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ClientApiResponse.class);
		}catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	//
	// Getters with auth
	//
	public BalancesApiResponse getBalances(String token) throws ApiException {
		// Each getter in this group is a GET with the token as a query parameter, and on failure
		// it puts that token into the ApiException.
		try{
			// data() is chained onto the connection here instead of called separately, with the
			// same effect.
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/balances").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, BalancesApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * GET /information, parsed as MerchantInfoApiResponse.
	 */
	public MerchantInfoApiResponse getMerchantInfo(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/information").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, MerchantInfoApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * GET /tickets, the list counterpart of ticket(), and unlike it takes no extra parameters.
	 */
	public TicketsApiResponse getTickets(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/tickets").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, TicketsApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * GET /products. The ids it returns are the kind passed to getProductInformation.
	 */
	public ProductsApiResponse getProducts(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/products").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ProductsApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * GET /promotions, parsed as PromotionsApiResponse.
	 */
	public PromotionsApiResponse getPromotions(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/promotions").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, PromotionsApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * The product id is placed in the path without encoding; example: idProduct "42" requests
	 * "X/client/product/42/information".
	 */
	public ProductInformationApiResponse getProductInformation(String token, String idProduct) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/product/"+idProduct+"/information").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ProductInformationApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * GET /balance/habilitations, parsed as MovementHabilitationsApiResponse.
	 */
	public MovementHabilitationsApiResponse getMovementHabilitations(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/balance/habilitations").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, MovementHabilitationsApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * Like getProductInformation but under /txe; example: idTxe "7" requests
	 * "X/client/txe/7/information".
	 */
	public TxeInformationApiResponse getTxeInformation(String token, String idTxe) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/txe/"+idTxe+"/information").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, TxeInformationApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	/**
	 * State-changing POSTs such as this one report failures with a null token, unlike the GET
	 * getters above.
	 */
	public ClientApiResponse cashboxOpen(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/cashbox/open").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);

			jsoupConnection.data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ClientApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POST /cashbox/close with only the token, and otherwise identical to cashboxOpen.
	 */
	public ClientApiResponse cashboxClose(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/cashbox/close").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			
			jsoupConnection.data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ClientApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POST /turn/open with only the token.
	 */
	public ClientApiResponse turnOpen(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/turn/open").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);

			jsoupConnection.data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ClientApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POST /turn/close with only the token, the counterpart of turnOpen.
	 */
	public ClientApiResponse turnClose(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/turn/close").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			
			jsoupConnection.data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, ClientApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * Read-only GET, so unlike cashboxOpen and cashboxClose a failure here carries the token.
	 */
	public CashboxStatusApiResponse getCashboxStatus(String token) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/cashbox/status").ignoreContentType(true).timeout(timeout).data("token", token);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, CashboxStatusApiResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, token);
		}
	}
	
	// SUBE
	public SubeSimpleResponse subeTRT(String token, String datalg) throws ApiException {
		// The SUBE methods send datalg with every request, and all of them report failures with a
		// null token.
		try{
			// GET is set explicitly, which matches the Jsoup default, so token and datalg go in
			// the query string.
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/trt").ignoreContentType(true).timeout(timeout).method(Connection.Method.GET);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * GET /sube/tilg with token and datalg, parsed as SubeTILGResponse.
	 */
	public SubeTILGResponse subeTILG(String token, String datalg) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tilg").ignoreContentType(true).timeout(timeout).method(Connection.Method.GET);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeTILGResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * GET /sube/tdif with token and datalg, parsed as SubeTDIFResponse.
	 */
	public SubeTDIFResponse subeTDIF(String token, String datalg) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tdif").ignoreContentType(true).timeout(timeout).method(Connection.Method.GET);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeTDIFResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POST that also sends a session number and a timestamp; the response type is
	 * SubeTATCResponse.
	 */
	public SubeTATCResponse subeTATC(String token, String datalg, Long sesion, Date fh) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tatc").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			// Long.toString unboxes sesion, so a null session throws inside the try and becomes
			// E_999.
			jsoupConnection.data("sesion", Long.toString(sesion));
			// The timestamp text comes from CustomUtils.SUBE_DATETIME_FORMAT, so the server
			// receives whatever layout that format defines.
			jsoupConnection.data("fechaHora", CustomUtils.SUBE_DATETIME_FORMAT.format(fh));
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeTATCResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * Same four fields and order as subeTATC, but the response is parsed as SubeSimpleResponse.
	 */
	public SubeSimpleResponse subeTATCR(String token, String datalg, Long sesion, Date fh) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tatcr").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			jsoupConnection.data("sesion", Long.toString(sesion));
			jsoupConnection.data("fechaHora", CustomUtils.SUBE_DATETIME_FORMAT.format(fh));
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * This is the only SUBE call whose session is optional.
	 */
	public SubeTCTCResponse subeTCTC(String token, String datalg, Long sesion, Date fh) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tctc").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			jsoupConnection.data("fechaHora", CustomUtils.SUBE_DATETIME_FORMAT.format(fh));
			// A null sesion omits the field entirely instead of failing, which the paired
			// subeTCTCR does not allow.
			if(sesion != null){
				jsoupConnection.data("sesion", Long.toString(sesion));
			}
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeTCTCResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * Same fields as subeTCTC, but sesion is required here, and a null value ends as E_999.
	 */
	public SubeSimpleResponse subeTCTCR(String token, String datalg, Long sesion, Date fh) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tctcr").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			jsoupConnection.data("sesion", Long.toString(sesion));
			jsoupConnection.data("fechaHora", CustomUtils.SUBE_DATETIME_FORMAT.format(fh));
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POST carrying a session but no timestamp, and sesion must be non-null.
	 */
	public SubeSimpleResponse subeTSC(String token, String datalg, Long sesion) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tsc").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			jsoupConnection.data("sesion", Long.toString(sesion));
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * POST with only token and datalg.
	 */
	public SubeSimpleResponse subeTSCC(String token, String datalg) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tscc").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * Example: block 3 sent as the last one gives numeroBloque=3 and fin=true.
	 */
	public SubeSimpleResponse subeTDT(String token, String datalg, Long sesion, Integer numeroBloque, boolean fin) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/tdt").ignoreContentType(true).timeout(timeout).method(Connection.Method.POST);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			jsoupConnection.data("sesion", Long.toString(sesion));
			// numeroBloque is unboxed, so null throws inside the try and is reported as E_999.
			jsoupConnection.data("numeroBloque", Integer.toString(numeroBloque));
			// Boolean.toString yields the literal "true" or "false".
			jsoupConnection.data("fin", Boolean.toString(fin));
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * GET /sube/news, the only call parsed as SubeNewsResponse.
	 */
	public SubeNewsResponse subeNews(String token, String datalg) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/news").ignoreContentType(true).timeout(timeout).method(Connection.Method.GET);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeNewsResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}
	
	/**
	 * GET /sube/newsr, with the same fields as subeNews but a simple response.
	 */
	public SubeSimpleResponse subeNewsR(String token, String datalg) throws ApiException {
		try{
			Connection jsoupConnection = Jsoup.connect(this.getUrl()+"/sube/newsr").ignoreContentType(true).timeout(timeout).method(Connection.Method.GET);
			jsoupConnection.data("token", token);
			jsoupConnection.data("datalg", datalg);
			
			String jsonResultString = jsoupConnection.execute().body();
			
			// Parse al Gson
			Gson gson = new Gson();
			return gson.fromJson(jsonResultString, SubeSimpleResponse.class);
		} catch (Exception ex) {
			throw new ApiException(ApiReturnCode.E_999, null);
		}
	}

	/**
	 * Returns the base including "/client", so a caller that builds its own paths must not append
	 * "/client" again.
	 */
	public String getUrl() {
		return url;
	}
}
