/*
 * Builds one shared Retrofit service for the www host and picks each response's converter from the
 * calling method's annotations. getService creates the service on first use under the class lock,
 * so callers that arrive together get the same instance. Five calls carry @Xml, and
 * XmlConverterFactory hands those to Simple XML; every other response falls through to Gson.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;

import app.constants.Endpoints;
import app.payment.PilotSettings;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationSettings;
import model.LoanApplication;
import model.ResponseStatus;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit client for the www host (Endpoints.getWwwBaseUrl()). Calls marked @Xml are read with
 * Simple XML, all others with Gson.
 */
public class ApiClient {

    /**
     * Null until the first getService call. The base URL is read only then, so a later change in
     * Endpoints does not reach the cached service.
     */
    private static Service service;

    /**
     * Created on first call and then reused.
     */
    public static synchronized Service getService() {
        if (service == null) {
            // Retrofit asks converter factories in the order they are added, so the XML factory
            // must come before Gson: Gson's factory accepts any type and would otherwise try to
            // read the XML bodies.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Endpoints.getWwwBaseUrl())
                    // As Retrofit does on a device: enqueue's callbacks run on the main thread.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(new XmlConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            service = retrofit.create(Service.class);
        }
        return service;
    }

    public interface Service {

        @GET("api/pilotsettings")
        Call<PilotSettings> getPilotSettings();

        @Xml
        @GET("api/applications/settings")
        Call<ApplicationSettings> getApplicationSettings();

        @Xml
        @GET("api/applications/20")
        Call<ApplicationData> getType20ApplicationData();

        @Xml
        @GET("api/applications/1")
        Call<ApplicationData> getType1ApplicationData();

        @Xml
        @GET("api/applications/2")
        Call<ApplicationData> getType2ApplicationData();

        @Xml
        @GET("api/applications/3")
        Call<ApplicationData> getType3ApplicationData();

        /**
         * XmlConverterFactory supplies only response converters, so Gson serializes the
         * application body. The caller passes the Content-Type header on each call.
         */
        @POST("api/applications/submit")
        Call<ResponseStatus> submitApplication(@Header("Content-Type") String contentType, @Body LoanApplication application);
    }

    /**
     * Marks a call whose response body is XML.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Xml {
    }

    /**
     * Hands @Xml responses to Simple XML and leaves everything else to the next factory (Gson).
     */
    private static final class XmlConverterFactory extends Converter.Factory {

        private final SimpleXmlConverterFactory xml = SimpleXmlConverterFactory.create();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof Xml) {
                    // annotations holds the service method's own annotations, which is why Xml
                    // needs runtime retention to be found here.
                    return xml.responseBodyConverter(type, annotations, retrofit);
                }
            }
            // Null tells Retrofit to try the next factory, here Gson.
            return null;
        }
    }
}
