/*
 * At process start, gives both API service objects the app's resources and gives the Azure one the
 * connectivity manager, ahead of any activity.
 */
package com.caldelio.weighmytruck

import android.app.Application
import android.net.ConnectivityManager
import com.caldelio.weighmytruck.services.AzureAPIService
import com.caldelio.weighmytruck.services.WeighMyTruckAPIService

class WeighMyTruckApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Both before any token request, as AzureAPIService requires.
        AzureAPIService.setStringResources(resources)
        AzureAPIService.passConnectivityManager(getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
        WeighMyTruckAPIService.setStringResources(resources)
    }
}
