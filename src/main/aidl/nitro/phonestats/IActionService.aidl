package nitro.phonestats;

/**
 * Remote service interface of APNDroid (action
 * "com.google.code.apndroid.intent.action.SERVICE"). APNDroidStarter only holds a field of this
 * type and calls nothing on it, so no methods are declared.
 */
interface IActionService {
}
