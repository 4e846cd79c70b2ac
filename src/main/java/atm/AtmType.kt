/*
 * Tells a plain ATM from a deposit machine among the stored ATMs.
 */
package atm

enum class AtmType {
    Atm,
    Deposit
}
