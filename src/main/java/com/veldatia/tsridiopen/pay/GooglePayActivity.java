/*
 * Runs an in-app purchase through the Play Billing library and then registers it with a backend.
 * onCreate reads an optional payDataInfo extra and builds the product list, then creates and
 * connects the BillingClient. When setup succeeds, CheckOrderInfo either restarts the order's
 * purchase or checks purchases the user already owns. A purchase goes querySkuDetails, then
 * launchBillingFlow, then purchasesUpdatedListener, processPurchases, NoticePaySuccesss and
 * GooglePayNotify, and ends in PaySuccess. All steps share currentPayDataInfo, and billing calls
 * need the connection made in startConnection.
 */
package com.veldatia.tsridiopen.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.veldatia.tsridiopen.R;
import com.veldatia.tsridiopen.common.ToastUtil;
import com.veldatia.tsridiopen.data.DataInfo;
import com.veldatia.tsridiopen.webapi.Webapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayActivity extends AppCompatActivity {
    ListView listView;
    String TAG = "GooglePayLog";

    protected Activity mActivity;
    protected Context mContext;

    /**
     * Message.what codes for the handler, which acts only on hand_payStart and hand_payStart1.
     */
    protected final int hand_paySuccess = 1;
    protected final int hand_login = 3;
    protected final int hand_payStart = 0;
    protected final int hand_payStart1 = 2;
    protected final int hand_payFail = -1;

    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Set to true only when billing setup reports OK. List clicks check it so that no product
     * query runs on an unconnected client.
     */
    private boolean isGoogleConnet = false;
    /**
     * The order being paid. It comes from the intent extra, or is created on the first list click.
     * processPurchases fills in the store results, and GooglePayNotify sends it to the backend.
     */
    private payDataInfo currentPayDataInfo = null;

    /**
     * onActivityResult uses this to pick out the result of the sign-in screen started by
     * googleLogin.
     */
    int RC_SIGN_IN = 1000; // 用于标识登录请求的 requestCode
    List<Purchase> purchaseList = new ArrayList<Purchase>();
    private Button paytest_button;

    /**
     * The backend notify endpoint used by GooglePayNotify. GetOrderGooglePayURL replaces it when
     * its request succeeds, so a notify sent before that reply uses this default.
     */
    protected String URL_GoogleOrderUse = "http://10.122.92.50:7003/Pay/GooglePay/PayNotify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_pay);

        mActivity = this;
        mContext = getApplicationContext();

        listView = findViewById(R.id.listView);
        paytest_button = findViewById(R.id.paytest_button);

        // The extra is optional. When it is absent, currentPayDataInfo stays null and
        // CheckOrderInfo checks owned purchases instead of starting a payment.
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("payDataInfo")) {
                currentPayDataInfo = (payDataInfo) intent.getSerializableExtra("payDataInfo");
            }
        } catch (Exception exception) {

        }

        // List positions 0 to 2 match the three product IDs chosen in the click listener below.
        String[] items = {"包月VIP", "vip包年测试", "vip包年new"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isGoogleConnet) {
                    // The fallback ID is used only for a position outside 0 to 2.
                    String productID = "paytest_year_vip";
                    if (position == 0) {
                        productID = "paytest_mvip";
                    } else if (position == 1) {
                        productID = "paytest_yvip1";
                    } else if (position == 2) {
                        productID = "paytest_yvip2";
                    }

                    // With no order from the intent, a placeholder order with orderId and userId
                    // "1" is created once and reused on later clicks.
                    if (currentPayDataInfo == null) {
                        currentPayDataInfo = new payDataInfo();
                        currentPayDataInfo.orderId = "1";
                        currentPayDataInfo.userId = "1";
                    }
                    //ResgitPayInfo
                    currentPayDataInfo.status = 0;
                    currentPayDataInfo.productId = productID;

                    // The product is always queried as an INAPP product, whatever the list label
                    // says.
                    querySkuDetails(productID, BillingClient.ProductType.INAPP);

                } else {
                    ToastUtil.show(mContext, "google 服务连接失败");
                }
            }
        });

        paytest_button.setOnClickListener((v) -> {
        });

        // Both calls are asynchronous. Billing setup and the URL fetch can finish in either order.
        PayClientInite();
        GetOrderGooglePayURL();
    }

    /**
     * Posts only a what code; obj stays unset.
     */
    public void setHand(int lv) {
        Message msg = new Message();
        msg.what = lv;
        handler.sendMessage(msg); /* 将Message对象发送出去 */
    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String[] numbers = (String[]) msg.obj;
            switch (msg.what) {
                // Queries a fixed subscription product (SUBS) instead of an in-app one.
                case hand_payStart://login
                    querySkuDetails("paytest_year_vip", BillingClient.ProductType.SUBS);
                    break;
                case hand_payStart1://login
                    querySkuDetails("1212", BillingClient.ProductType.INAPP);
                    break;
            }
        }
    };

    /**
     * Failure codes passed here: -1 product not found, -2 cancelled or unpaid, -3 purchase or
     * backend failure, -4 connection or launch failure.
     */
    private void PayFail(String errcode,String errmsg){
    }

    /**
     * 初始化
     */
    private void PayClientInite() {
        Log.i(TAG, "PayClientInite");

        // 设置支付回调
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult == null) {
                    Log.i(TAG, "onPurchasesUpdated: null BillingResult");
                    PayFail("-3","商品购买失败");
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // An OK result can still carry no purchase list, and that case is treated
                        // as a failure.
                        if (purchases == null) {
                            Log.i(TAG, "onPurchasesUpdated: null purchase list");
                            PayFail("-3","商品购买失败");
                        } else {
                            processPurchases(purchases);
                        }
                        break;
                    // Only a user cancel gets the -2 code. Already-owned, developer error and any
                    // other code all map to -3.
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                        PayFail("-2","商品购买已取消");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                        PayFail("-3","商品购买失败");
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        Log.i(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                                "does not recognize the configuration. If you are just getting started, " +
                                "make sure you have configured the application correctly in the " +
                                "Google Play Console. The SKU product ID must match and the APK you " +
                                "are using must be signed with release keys."
                        );
                        PayFail("-3","商品购买失败");
                        break;
                    default:
                        PayFail("-3","商品购买失败");
                        break;
                }
            }
        };

        try {
            // 初始化 BillingClient
            billingClient = BillingClient.newBuilder(mContext)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();

            // The connection starts only after the client is built. If the builder throws, the
            // error is logged, billingClient can stay null, and onDestroy checks for that.
            startConnection();
        } catch (Exception exception) {
            Log.i(TAG, "PayClientInite error" + exception.toString());
        }
    }

    /**
     * Returns the given text to the calling activity under "google_pay_result" with RESULT_OK,
     * then closes this screen.
     */
    private void finshPay(String ff) {
        Intent intent = new Intent();
        intent.putExtra("google_pay_result", ff);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 检查当前Google用户是否已登录
     */
    private void showGoogleUser() {
        // 获取当前登录的 Google 用户信息
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(mContext);

        if (googleSignInAccount != null) {
            // 获取 Google 用户的名字、电子邮件等信息
            String displayName = googleSignInAccount.getDisplayName();
            String email = googleSignInAccount.getEmail();
            Uri photoUrl = googleSignInAccount.getPhotoUrl();

            // 在这里处理 Google 用户的信息
            Log.d(TAG, "Current Google account: Name=" + displayName + ", Email=" + email + ", Photo URL=" + photoUrl);
        } else {
            // 未登录 Google 用户，提示用户登录
            googleLogin();
        }
    }

    private void googleLogin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();


        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        // 启动用户登录界面
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The sign-in result comes back through onActivityResult with RC_SIGN_IN.
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void startConnection() {
        Log.i(TAG, "startConnection");
        // The callback runs later, so queries may run only after onBillingSetupFinished reports
        // OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isGoogleConnet = true;
                    Log.i(TAG, "google 服务连接成功");

                    // The order check starts here because it is the first point at which the
                    // client is known to be connected.
                    CheckOrderInfo();
                } else {

                    PayFail("-4","谷歌商店 -连接失败");
                    ToastUtil.show(mContext, "谷歌商店 -连接失败");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                PayFail("-4","谷歌商店 -连接已断开");
                ToastUtil.show(mContext, "谷歌商店 -连接已断开");
            }
        });
    }

    /**
     * An order passed in through the intent is reset to status 0 and its purchase is started
     * again. With no order, owned purchases are checked.
     */
    private void CheckOrderInfo() {
        if (currentPayDataInfo != null) {
            //开始商品支付
            currentPayDataInfo.status = 0;
            querySkuDetails(currentPayDataInfo.productId, BillingClient.ProductType.INAPP);
        } else {
            //查询未经处理的商品
            queryPurchases();
        }
    }

    // 查询已经购买的商品
    private void queryPurchases() {
        Log.i(TAG, "queryPurchases begin");

        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Returns the INAPP purchases the account currently owns, not its full history.
        billingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.i(TAG, "queryPurchasesAsync: billingResult=" + billingResult.getResponseCode() + " list.size=" + list.size());
                if (list.size() > 0) {
                    for (Purchase purchase : list) {
                        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                        // Only the first product ID of each purchase is compared, so a purchase
                        // with several products matches only on its first.
                        String productID = purchase.getProducts().get(0);
                        String orderId = purchase.getOrderId();
                        String token = purchase.getPurchaseToken();

                        if (productID.equals(currentPayDataInfo.productId)) {
                            int payStatus = purchase.getPurchaseState();
                            String pNmae = "";
                            if (payStatus == Purchase.PurchaseState.PENDING) {//2
                                pNmae = "PENDING-2-待办的";
                            } else if (payStatus == Purchase.PurchaseState.PURCHASED) {//1
                                // A purchased item is forwarded to the backend, and returning here
                                // ends the loop, so later purchases in the list are not checked.
                                NoticePaySuccesss(purchase);
                                return;
                            } else if (payStatus == Purchase.PurchaseState.UNSPECIFIED_STATE) {//0
                                pNmae = "PURCHASED-0-未指定_状态";
                            }
                            Log.i(TAG, "queryPurchases AccountId: " +
                                    accountIdentifiers.getObfuscatedAccountId() + ", ProfileId: " +
                                    accountIdentifiers.getObfuscatedProfileId());

                            Log.i(TAG, "queryPurchases productid: " + productID + ", orderId: " + orderId + ", payStatus: " + payStatus + ", payStatus: " + pNmae);
                            // A pending or unspecified purchase of the matching product is
                            // reported as a -2 failure after its details are logged.
                            PayFail("-2","商品支付失败");
                        }
                    }
                }else{
                    // An empty purchase list also ends as a -2 failure.
                    PayFail("-2","商品支付失败");
                }
            }
        });
    }

    /**
     * Requests subscription purchase history; the response listener takes no action on it.
     */
    private void queryPurchaseHistoryAsync() {

        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                  List purchasesList) {
            }
        };

        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                purchaseHistoryResponseListener);

    }

    private void bindItem() {
    }

    /**
     * Only a PURCHASED state reaches the backend. Pending purchases pass through without any
     * callback.
     */
    private void NoticePaySuccesss(Purchase purchase) {
        Log.i(TAG, "NoticePaySuccesss: begin= PurchaseState:" + purchase.getPurchaseState());
        int payStatus = purchase.getPurchaseState();
        if (payStatus == Purchase.PurchaseState.PURCHASED) {//1
            //通知后台支付成功
            GooglePayNotify();
        }
    }

    /**
     * Removes the stored order under its productId key, the same key used by setGooglePayOrder in
     * launchBillingFlow and processPurchases.
     */
    private void PaySuccess() {
        //此次订单成功支付 后台返回消费成功
        //支付完成之后移除订单
        DataInfo.getInstance().RemoveGooglePayOrder(currentPayDataInfo.productId);
    }

    //查询商品信息
    private void querySkuDetails(String productID, String productStyle) {
        // The query always holds exactly one product, built from the given ID and type.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add
                (
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productID)
                                .setProductType(productStyle)
                                .build()
                );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        //只有支持的设备才能使用
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "queryProductDetailsAsync start ");
            billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    Log.i(TAG, "queryProductDetailsAsync: billingResult=" + billingResult.getResponseCode() + " productDetailsList.size=" + productDetailsList.size());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { // 成功获取商品列表
                        if (productDetailsList.size() > 0) {
                            // The purchase flow starts for the first detail whose ID equals the
                            // requested one, and returning skips the failure call below.
                            for (ProductDetails productDetails : productDetailsList) {
                                String _pid = productDetails.getProductId();
                                Log.i(TAG, "productID=" + productID + ": _pid=" + _pid);

                                if (productID.equals(_pid)) {
                                    List<BillingFlowParams.ProductDetailsParams> mDetailsParamsList = new ArrayList<>();
                                    mDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build());
                                    // 启动支付流程
                                    launchBillingFlow(mDetailsParamsList);
                                    return;
                                }
                            }
                        } else {
                            Log.i(TAG, "onSkuDetailsResponse: 未找到订阅商品");
                        }

                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        Log.i(TAG, "Feature not supported ");
                    } else {
                        Log.i(TAG, "queryProductDetailsAsync error: 未找到订阅商品" + billingResult.getDebugMessage());
                    }

                    // Reached on every path that did not launch a purchase, including a non-empty
                    // list with no matching ID.
                    PayFail("-1","未找到订阅商品");
                }
            });
        } else {
            Log.i(TAG, "设备不支持查询商品 Feature not supported ");
            Toast.makeText(mContext, "设备不支持查询商品 Feature not supported ", Toast.LENGTH_SHORT).show();
        }
    }

    //商品购买
    private void launchBillingFlow(List<BillingFlowParams.ProductDetailsParams> productDetailsParams) {
        Log.i(TAG, "launchBillingFlow -start");
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();

        // Shows the store purchase screen. The final outcome arrives later in
        // purchasesUpdatedListener; this code only says whether the screen opened.
        BillingResult responseCode = billingClient.launchBillingFlow(mActivity, billingFlowParams);

        Log.i(TAG, "launchBillingFlow: responseCode = " + responseCode.getResponseCode());

        // The order is stored under its productId as soon as the purchase screen opens, before
        // payment. PaySuccess removes it once the backend confirms.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //记录订单
            DataInfo.getInstance().setGooglePayOrder(currentPayDataInfo.productId, currentPayDataInfo);
        } else {
            PayFail("-4","商品购买失败");
        }
    }

    /**
     * For each purchase of the current product, the order is marked status 2 and given the store
     * orderId and token. It is saved again, then passed on for backend notification.
     */
    private void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            String productID = purchase.getProducts().get(0);
            String orderId = purchase.getOrderId();
            String token = purchase.getPurchaseToken();

            Log.i(TAG, "Register purchase with productID: " + productID + ", orderId: " + orderId);

            // Purchases of other products are logged but otherwise ignored.
            if (productID.equals(currentPayDataInfo.productId)) {
                currentPayDataInfo.status = 2;
                currentPayDataInfo.tradeNO = orderId;
                currentPayDataInfo.purchaseToken = token;
                DataInfo.getInstance().setGooglePayOrder(productID, currentPayDataInfo);

                ToastUtil.show(mContext, "订阅购买完成: productID:" + productID + ", token: " + token + ", orderId: " + orderId);
                //通知后台支付成功
                NoticePaySuccesss(purchase);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass only.
        if (requestCode == RC_SIGN_IN) {
            // 处理登录结果
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // below logs the status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // 登录成功，获取用户信息
            String name = account.getDisplayName();
            String email = account.getEmail();

            Log.i(TAG, "login success name=" + name + " email=" + email);
        } catch (ApiException e) {
            // 登录失败，处理失败原因
            // 用户可能取消了登录请求或发生了错误
            Log.i(TAG, "signInResult:failed code=" + e.getStatusCode() + " message=" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection with the activity. The null check covers the case where
        // the client was never built.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }


    /**
     * On success the first value is taken as the notify URL. On failure or an exception, the
     * current URL is kept.
     */
    public void GetOrderGooglePayURL() {
        try {
            Webapi.GetOrderGooglePayURL(
                    (issuccess, vals) -> {
                        if (issuccess) {
                            URL_GoogleOrderUse = (String) vals[0];
                        }
                    }
            );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /***
     * 后台登记支付商品
     */
    public void GooglePayNotify() {

        try {
            JSONObject json = new JSONObject();
            try {
                json.put("orderId", currentPayDataInfo.orderId);
                json.put("amount", "");
                json.put("productId", currentPayDataInfo.productId);
                //商品支付唯一token
                json.put("purchaseToken", currentPayDataInfo.purchaseToken);
                //任选
                json.put("developerPayload", "");
                json.put("tradeNO",currentPayDataInfo.tradeNO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Webapi.SetGooglePayNotify(json.toString(),URL_GoogleOrderUse,
                    (issuccess, vals) -> {
                        // Backend success removes the stored order; any other reply is reported as
                        // -3.
                        if (issuccess) {
                            //登记成功的商品移除 可支付队列
                            PaySuccess();
                        } else {
                            PayFail("-3","后台消费失败");
                        }
                    }
            );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
