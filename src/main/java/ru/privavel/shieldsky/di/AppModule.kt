/*
 * Koin module that tells the app how to build its object graph, from the location client and
 * Retrofit APIs through repositories and use cases up to three view models. Definitions made with
 * single are created once and shared; use cases are factories, so each resolution builds a new
 * instance over the shared repositories. androidContext() only works if Koin was started with an
 * Android context before any of these definitions are resolved.
 */
package ru.privavel.shieldsky.di

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.privavel.shieldsky.data.network.retrofit.RetrofitClient
import ru.privavel.shieldsky.data.network.retrofit.api.SignalApi
import ru.privavel.shieldsky.data.network.retrofit.api.UserApi
import ru.privavel.shieldsky.data.network.websocket.WebSocketClient
import ru.privavel.shieldsky.data.repository.DeviceStatusRepositoryImpl
import ru.privavel.shieldsky.data.repository.NetworkRepositoryImpl
import ru.privavel.shieldsky.data.repository.SettingsRepositoryImpl
import ru.privavel.shieldsky.data.repository.SignalRepositoryImpl
import ru.privavel.shieldsky.data.repository.UserRepositoryImpl
import ru.privavel.shieldsky.data.repository.WebSocketRepositoryImpl
import ru.privavel.shieldsky.domain.InfoUseCase
import ru.privavel.shieldsky.domain.SendSignalUseCase
import ru.privavel.shieldsky.domain.SettingsUseCase
import ru.privavel.shieldsky.domain.UserRegistrationUseCase
import ru.privavel.shieldsky.domain.WebSocketUseCase
import ru.privavel.shieldsky.domain.repository.DeviceStatusRepository
import ru.privavel.shieldsky.domain.repository.NetworkRepository
import ru.privavel.shieldsky.domain.repository.SettingsRepository
import ru.privavel.shieldsky.domain.repository.SignalRepository
import ru.privavel.shieldsky.domain.repository.UserRepository
import ru.privavel.shieldsky.domain.repository.WebSocketRepository
import ru.privavel.shieldsky.ui.viewmodel.InitViewModel
import ru.privavel.shieldsky.ui.viewmodel.MainViewModel
import ru.privavel.shieldsky.ui.viewmodel.SettingsViewModel

// Модуль Koin для управления зависимостями (DI). Здесь мы скажем приложению, как создавать WebSocketClient, когда кто-то его запрашивает.
val appModule = module {

    // Built from the context supplied at Koin startup, so resolution fails if no androidContext
    // was registered.
    single<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(androidContext()) }

    // Регистрируем WebSocketClient как singleton.
    // "single" означает, что Koin создаст только ОДИН экземпляр этого класса и будет использовать его везде.
    single { WebSocketClient() }

    // SettingsViewModel: используем Koin-specific DSL
    //  viewModel refers to org.koin.androidx.viewmodel.dsl.viewModel
    viewModel {
        // get() resolves the definition whose type matches the constructor parameter; if none is
        // registered, creation of the view model fails at runtime.
        SettingsViewModel(get())
    }

    // MainViewModel: добавляем необходимые зависимости
    viewModel {
        // Explicit type arguments pin each dependency; all three are factories, so every new
        // MainViewModel gets its own use-case instances.
        MainViewModel(
            get<SendSignalUseCase>(),
            get<WebSocketUseCase>(),
            get<InfoUseCase>()
        )
    }

    // InitViewModel: используем Koin-specific DSL
    //  viewModel refers to org.koin.androidx.viewmodel.dsl.viewModel
    viewModel {
        InitViewModel(registrationUseCase = get())
    }

    single<SignalApi> {
        // The API comes from the RetrofitClient holder; registering it here lets repositories
        // receive it through get() instead of reaching into RetrofitClient.
        RetrofitClient.signalApi
    }

    single<UserApi> {
        RetrofitClient.userApi
    }

    single<WebSocketRepository> {
        // Bound to the interface type, so anyone asking for WebSocketRepository gets this one
        // shared implementation.
        WebSocketRepositoryImpl(get())
    }

    single<SignalRepository> {
        SignalRepositoryImpl(androidContext(), get())
    }

    single<NetworkRepository> {
        NetworkRepositoryImpl(androidContext())
    }

    single<UserRepository> {
        UserRepositoryImpl(androidContext(), get())
    }

    single<SettingsRepository> {
        SettingsRepositoryImpl(androidContext(), get())
    }

    single<DeviceStatusRepository> {
        DeviceStatusRepositoryImpl(androidContext())
    }

    factory { InfoUseCase(get()) }

    factory {
        WebSocketUseCase(
            get<WebSocketRepository>(),
            get<SettingsRepository>()
        )
    }

    factory { SettingsUseCase(get()) }

    factory { SendSignalUseCase(get()) }

    // Each get() is resolved by the type of the parameter in its position, so both dependencies
    // must be registered above.
    factory { UserRegistrationUseCase(get(), get()) }
}
