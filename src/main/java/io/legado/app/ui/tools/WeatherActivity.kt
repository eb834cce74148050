/*
 * Looks up weather over HTTP, either for a city typed into the input field or with no city at all,
 * and renders the JSON reply into the inflated dialog layout. Button clicks lead to fetchWeather,
 * which calls showLoading, runs the blocking request on the IO dispatcher inside lifecycleScope,
 * and then calls showWeather or showError back on the main thread. The three show methods share
 * the binding's views leftPanel, labelTwo and labelFour, and each hides the other two so only one
 * of loading, result or error is visible.
 */
package io.legado.app.ui.tools

import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.binding.InputDialogBinding
import io.legado.app.base.VMBaseActivity
import io.legado.app.ui.main.MainViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class WeatherActivity : VMBaseActivity<InputDialogBinding, MainViewModel>() {

    override val binding by lazy { InputDialogBinding.inflate(layoutInflater) }
    override val viewModel by viewModels<MainViewModel>()
    /**
     * Built once per activity instance; a connect or read timeout surfaces as an exception inside
     * fetchWeather's try and ends in showError.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The cancel button runs a query with the typed city, while the confirm button fetches with no
     * city.
     */
    override fun onActivityCreated(savedInstanceState: android.os.Bundle?) {
        binding.titleBar.toolbar.setNavigationOnClickListener { onBackClick(it) }
        binding.cancelButton.setOnClickListener { onQueryClick(it) }
        binding.confirmButton.setOnClickListener { onLocateClick(it) }
    }

    private fun onBackClick(view: android.view.View) {
        finish()
    }

    private fun onQueryClick(view: android.view.View) {
        // Trimming turns an all-space entry into an empty string, so isNullOrBlank rejects it and
        // no request is sent.
        val city = binding.inputText.text?.toString()?.trim()
        if (!city.isNullOrBlank()) {
            fetchWeather(city)
        } else {
            binding.inputText.error = "请输入城市名"
        }
    }

    private fun onLocateClick(view: android.view.View) {
        // A null city makes fetchWeather leave out the city query parameter.
        fetchWeather(null)
    }

    /**
     * Results come back asynchronously: the loading state is shown at once, and the coroutine
     * later replaces it with either the weather or an error message.
     */
    private fun fetchWeather(city: String?) {
        showLoading()
        lifecycleScope.launch {
            try {
                // The blocking execute call must stay off the main thread; the block yields a
                // parsed JSONObject, or null when the response has no body.
                val data = withContext(Dispatchers.IO) {
                    val urlBuilder = HttpUrl.Builder()
                        .scheme("https")
                        .host("uapis.cn")
                        .addPathSegments("api/v1/misc/weather")
                        .addQueryParameter("extended", "true")
                        .addQueryParameter("forecast", "true")
                    // The query path already rejects blank names, so this check mainly separates
                    // the null case from the locate button.
                    if (!city.isNullOrBlank()) {
                        urlBuilder.addQueryParameter("city", city)
                    }
                    val request = Request.Builder().url(urlBuilder.build()).build()
                    val response = client.newCall(request).execute()
                    val body = response.body
                    // JSONObject throws JSONException when the text is not a JSON object, and that
                    // exception is handled by the catch below.
                    body?.string()?.let { JSONObject(it) }
                }
                if (data == null) {
                    showError("网络请求失败")
                    return@launch
                }
                // Without city or temperature the response carries an error message
                if (data.has("city") || data.has("temperature")) {
                    showWeather(data)
                } else {
                    val msg = data.optString("msg", "查询失败，请检查城市名")
                    showError(msg)
                }
            } catch (e: Exception) {
                // Catching Exception would also catch the cancellation raised when lifecycleScope
                // is cancelled, so it is rethrown instead of being shown as an error.
                if (e is CancellationException) throw e
                showError("查询失败: ${e.localizedMessage}")
            }
        }
    }

    private fun showLoading() {
        binding.leftPanel.visibility = android.view.View.GONE
        binding.labelTwo.visibility = android.view.View.GONE
        binding.labelFour.visibility = android.view.View.VISIBLE
        binding.labelFour.text = "正在获取天气信息，请稍候..."
    }

    @android.annotation.SuppressLint("SetTextI18n")
    private fun showWeather(data: JSONObject) {
        binding.labelFour.visibility = android.view.View.GONE
        binding.labelTwo.visibility = android.view.View.GONE
        binding.leftPanel.visibility = android.view.View.VISIBLE

        // Absent keys become empty strings and are skipped; the leading space is then removed by
        // trim, e.g. province empty, city "X", district "Y" gives " X Y", then "X Y".
        val province = data.optString("province", "")
        val cityName = data.optString("city", "")
        val district = data.optString("district", "")
        binding.labelFive.text = buildString {
            if (province.isNotBlank()) append(province)
            if (cityName.isNotBlank()) append(" $cityName")
            if (district.isNotBlank()) append(" $district")
        }.trim()

        val weather = data.optString("weather", "")
        val temperature = data.optString("temperature", "")
        // optInt defaults to 0 and the checks below treat 0 as absent, so a real reading of
        // exactly 0 is not displayed.
        val tempMax = data.optInt("temp_max", 0)
        val tempMin = data.optInt("temp_min", 0)
        val feelsLike = data.optInt("feels_like", 0)
        val windDir = data.optString("wind_direction", "")
        val windPower = data.optString("wind_power", "")
        val humidity = data.optString("humidity", "")
        val visibility = data.optInt("visibility", 0)
        val pressure = data.optInt("pressure", 0)
        val aqi = data.optInt("aqi", 0)
        val aqiCategory = data.optString("aqi_category", "")
        val uv = data.optInt("uv", 0)
        val reportTime = data.optString("report_time", "")

        val currentInfo = buildString {
            if (weather.isNotBlank()) append("当前天气: $weather\n")
            if (temperature.isNotBlank()) append("当前温度: ${temperature}°C\n")
            // The range line appears when either bound is non-zero, e.g. min 0 and max 5 still
            // prints both values.
            if (tempMax != 0 || tempMin != 0) append("今日温度: ${tempMin}°C ~ ${tempMax}°C\n")
            if (feelsLike != 0) append("体感温度: ${feelsLike}°C\n")
            if (windDir.isNotBlank()) append("风向: $windDir\n")
            if (windPower.isNotBlank()) append("风力: $windPower\n")
            if (humidity.isNotBlank()) append("湿度: ${humidity}%\n")
            if (visibility != 0) append("能见度: ${visibility}公里\n")
            if (pressure != 0) append("气压: ${pressure}百帕\n")
            if (aqi != 0) append("空气质量指数: $aqi\n")
            if (aqiCategory.isNotBlank()) append("空气质量等级: $aqiCategory\n")
            if (uv != 0) append("紫外线指数: $uv\n")
            // This line has no trailing newline; when it is absent, the trim at assignment removes
            // the newline left by the previous entry.
            if (reportTime.isNotBlank()) append("更新时间: $reportTime")
        }
        binding.labelOne.text = currentInfo.trim()

        // Clearing first keeps rows from a previous query from piling up under the new ones.
        binding.rightPanel.removeAllViews()
        val forecast = data.optJSONArray("forecast")
        if (forecast != null && forecast.length() > 0) {
            binding.labelThree.visibility = android.view.View.VISIBLE
            binding.rightPanel.visibility = android.view.View.VISIBLE
            // ARGB value: black with an alpha of 0x1A, about 10% opacity.
            val dividerColor = 0x1A000000
            for (i in 0 until forecast.length()) {
                // getJSONObject throws if an element is not an object; showWeather runs inside
                // fetchWeather's try, so this ends in showError.
                val day = forecast.getJSONObject(i)
                val dateStr = day.optString("date", "")
                val weekDay = day.optString("week", "")
                val weatherDay = day.optString("weather_day", "")
                val weatherNight = day.optString("weather_night", "")
                val tempMaxDay = day.optString("temp_max", "")
                val tempMinDay = day.optString("temp_min", "")
                val windDirDay = day.optString("wind_dir_day", "")
                val windScaleDay = day.optString("wind_scale_day", "")

                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // These padding values are raw pixels, not dp.
                    setPadding(0, 8, 0, 8)
                }
                val divider = android.view.View(row.context).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(dividerColor)
                }
                // A divider is built on every pass but added only before the second and later
                // rows, so no line appears above the first row.
                if (i > 0) {
                    // Separator line between forecast rows
                    binding.rightPanel.addView(divider)
                }

                val weekTv = TextView(this).apply {
                    // Rows 0 and 1 get fixed labels, and later rows use the week field.
                    text = when (i) {
                        0 -> "今天"
                        1 -> "明天"
                        else -> weekDay
                    }
                    textSize = 14f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    // Zero width with weights 1, 1.2, 1.2 and 1 splits the row by a total weight
                    // of 4.4: about 23% each for the week and wind columns and 27% each for the
                    // weather and temperature columns.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val weatherTv = TextView(this).apply {
                    // With day "A" and night "B" the text becomes "A转B"; a blank night value or
                    // one equal to the day value shows the day value only.
                    text = if (weatherNight.isNotBlank() && weatherNight != weatherDay) "${weatherDay}转$weatherNight" else weatherDay
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f)
                }
                val tempTv = TextView(this).apply {
                    // Temperatures are read as strings here, so a missing value leaves only the
                    // unit on that side of the range.
                    text = "${tempMinDay}°C ~ ${tempMaxDay}°C"
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f)
                }
                val windTv = TextView(this).apply {
                    text = buildString {
                        if (windDirDay.isNotBlank()) append(windDirDay)
                        if (windScaleDay.isNotBlank()) append(" $windScaleDay")
                    }.trim()
                    textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }

                row.addView(weekTv)
                row.addView(weatherTv)
                row.addView(tempTv)
                row.addView(windTv)
                binding.rightPanel.addView(row)
            }
        } else {
            binding.labelThree.visibility = android.view.View.GONE
            binding.rightPanel.visibility = android.view.View.GONE
        }
    }

    /**
     * Hides both the result panel and the loading text, so a failure replaces whatever state was
     * showing before.
     */
    private fun showError(msg: String) {
        binding.leftPanel.visibility = android.view.View.GONE
        binding.labelFour.visibility = android.view.View.GONE
        binding.labelTwo.visibility = android.view.View.VISIBLE
        binding.labelTwo.text = msg
    }
}
